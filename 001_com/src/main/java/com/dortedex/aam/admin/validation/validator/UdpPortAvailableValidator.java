/*
 * Bean Validation constraint that rejects an Integer port when the injected port-stat service
 * lists it as used with protocol number 17, the IANA number for UDP. A null value passes only when
 * the annotation's required flag is false.
 */
package com.dortedex.aam.admin.validation.validator;

import com.dortedex.aam.admin.service.NetIpPortStatService;
import com.dortedex.aam.admin.validation.annotation.UdpPortAvailable;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.lang.Nullable;

/**
 * Udp port available automatic validator class
 *
 */
public class UdpPortAvailableValidator implements ConstraintValidator<UdpPortAvailable, Integer> {

  private final int UDP_PROTOCOL_NUMBER = 17;

  private UdpPortAvailable constraintAnnotation;

  @Autowired
  private NetIpPortStatService netIpPortStatService;

  @Override
  public void initialize(UdpPortAvailable constraintAnnotation) {
    this.constraintAnnotation = constraintAnnotation;
    ConstraintValidator.super.initialize(constraintAnnotation);
  }

  @Override
  public boolean isValid(@Nullable Integer value, ConstraintValidatorContext context) {

    // Checked before anything else, so when the property is "false" every value passes and the
    // service is never queried.
    if (System.getProperty("customValidation.allowed") != null
        && "false".equals(System.getProperty("customValidation.allowed"))) {
      return true;
    }

    // A null value keeps this default, so null is valid exactly when the field is not required.
    boolean valid = !constraintAnnotation.required();
    if (value != null) {

      // check if value is already used as a UDP port
      if (netIpPortStatService.getUsedPorts().stream().anyMatch(
          ipPort -> ((ipPort.getPort().intValue() == value.intValue())
              && (ipPort.getProtocol().intValue() == UDP_PROTOCOL_NUMBER)))) {
        valid = false;
      } else {
        // A port used only under another protocol number, such as TCP's 6, still counts as free.
        valid = true; 
      }
    }

    return valid;
  }

}
