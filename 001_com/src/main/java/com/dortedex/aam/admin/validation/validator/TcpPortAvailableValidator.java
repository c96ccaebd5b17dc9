/*
 * Rejects a TCP port number that NetIpPortStatService already lists as used with the TCP protocol.
 * Null passes only when the annotation is not required, and setting customValidation.allowed to
 * "false" accepts every value.
 */
package com.dortedex.aam.admin.validation.validator;

import com.dortedex.aam.admin.service.NetIpPortStatService;
import com.dortedex.aam.admin.validation.annotation.TcpPortAvailable;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.lang.Nullable;

/**
 * Validator for tcpPort duplicity.
 */
public class TcpPortAvailableValidator implements ConstraintValidator<TcpPortAvailable, Integer> {

    /**
     * The IP protocol number for TCP, matched against the protocol of each used-port entry.
     */
    private final int TCP_PROTOCOL_NUMBER = 6;

    private TcpPortAvailable constraintAnnotation;

    @Autowired
    private NetIpPortStatService netIpPortStatService;

    @Override
    public void initialize(TcpPortAvailable constraintAnnotation) {
        this.constraintAnnotation = constraintAnnotation;
        ConstraintValidator.super.initialize(constraintAnnotation);
    }

    @Override
    public boolean isValid(@Nullable Integer value, ConstraintValidatorContext context) {
        if (System.getProperty("customValidation.allowed") != null) {
            if ("false".equals(System.getProperty("customValidation.allowed"))) {
                return true;
            }
        }

        boolean valid = !constraintAnnotation.required();
        if (value != null) {
            // Fetches the full used-port list on every call. A port used only under another
            // protocol, such as UDP (17), does not count, so 5060 busy on UDP still passes.
            if (netIpPortStatService.getUsedPorts().stream()
                    .anyMatch(ipPort -> ipPort.getPort().intValue() == value.intValue() && ipPort.getProtocol().intValue() == TCP_PROTOCOL_NUMBER)) {
                valid = false;
            } else {
                valid = true;
            }
        }
        return valid;
    }
}
