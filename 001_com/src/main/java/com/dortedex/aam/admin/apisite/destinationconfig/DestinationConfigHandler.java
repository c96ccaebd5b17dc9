/*
 * Serves REST requests for destination configurations: listing all of them, reading one by the
 * uuid in the path, and patching either mute or enabled. Each handler first rejects query
 * parameters and then delegates to DestinationConfigRepo. The class default is a read-only
 * repeatable-read transaction, which patch overrides with a writable one that is retried on
 * SaveException.
 */
package com.dortedex.aam.admin.apisite.destinationconfig;

import com.dortedex.aam.admin.apisite.Utils;
import com.dortedex.aam.admin.apisite.error.AxisApiException;

import cz.nn.nnmapper.exception.SaveException;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpStatus;
import org.springframework.retry.annotation.Backoff;
import org.springframework.retry.annotation.Retryable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.servlet.function.ServerRequest;
import org.springframework.web.servlet.function.ServerResponse;

@Service
@Transactional(readOnly = true, isolation = Isolation.REPEATABLE_READ)
@Slf4j
public class DestinationConfigHandler {
  /**
   * The request-attribute key is prefixed with the class name so it does not clash with other
   * attributes on the same request.
   */
  private static final String PATCH_BODY_ATTRIBUTE = DestinationConfigHandler.class.getName() + ".patchBody";

  private final DestinationConfigRepo destConfigRepo;

  public DestinationConfigHandler(DestinationConfigRepo destConfigRepo) {
    this.destConfigRepo = destConfigRepo;
  }

  public ServerResponse getAll(ServerRequest request) {
    Utils.validateRequestNoQuery(request);
    List<DestinationConfig> destConfigs = destConfigRepo.listDestinationConfigs();
    return ServerResponse.ok().body(destConfigs);
  }

  public ServerResponse getById(ServerRequest request) {
    Utils.validateRequestNoQuery(request);
    UUID uuid = UUID.fromString(request.pathVariable("uuid"));
    DestinationConfig destConfig = destConfigRepo.getDestinationConfig(uuid);
    return ServerResponse.ok().body(destConfig);
  }

  /**
   * Retries on SaveException re-run the whole method, including the lookup and update; the body
   * parsed on the first attempt is kept as a request attribute and reused. Attempt count and delay
   * come from configuration.
   */
  @Transactional
  @Retryable(value = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
      backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"), listeners = "retryLogger")
  public ServerResponse patch(ServerRequest request) {
    Utils.validateRequestNoQuery(request);
    UUID uuid = UUID.fromString(request.pathVariable("uuid"));
    // This first lookup comes before any body handling; the variable is assigned again after the
    // update so that the response shows the new state.
    DestinationConfig destConfig = destConfigRepo.getDestinationConfig(uuid);
    try {
      @SuppressWarnings("unchecked")
      Map<String, Object> body = (Map<String, Object>) request.attributes().get(PATCH_BODY_ATTRIBUTE);
      // The attribute is null only on the first attempt. After that the parsed map is cached, so
      // retries reuse it instead of reading the body again.
      if (body == null) {
        body = request.body(new ParameterizedTypeReference<>() {
        });
        request.attributes().put(PATCH_BODY_ATTRIBUTE, body);
      }
      // The body needs exactly one key, either mute or enabled. For example,
      // {"mute":true,"enabled":false} has size 2 and is rejected, as is an empty body.
      if ((!body.containsKey("mute") && !body.containsKey("enabled")) || body.keySet().size() != 1)
        throw new AxisApiException(HttpStatus.BAD_REQUEST, -32600, "Only one of \"mute\" or \"enabled\" property is allowed.");

      // A JSON null value is passed to the repo as null, because casting null to Boolean succeeds.
      if (body.containsKey("mute"))
        destConfigRepo.mute(uuid, (Boolean) body.get("mute"));
      if (body.containsKey("enabled"))
        destConfigRepo.enable(uuid, (Boolean) body.get("enabled"));
    } catch (ClassCastException e) {
      // The cast on either property lands here, so a string such as "true" counts as a client
      // error, not a server error.
      throw new AxisApiException(HttpStatus.BAD_REQUEST, -32600, "\"mute\" and \"enabled\" properties must be boolean", e);
    } catch (ServletException | IOException e) {
      throw new AxisApiException(HttpStatus.INTERNAL_SERVER_ERROR, -32000, "Internal error", e);
    }
    // The re-read runs inside the same transaction as the update, so it sees the value that was
    // just written.
    destConfig = destConfigRepo.getDestinationConfig(uuid);
    return ServerResponse.ok().body(destConfig);
  }
}
