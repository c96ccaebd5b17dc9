/*
 * Exposes REST endpoints under /webapi/v1 for reading and changing global settings: nodes with
 * their interface assignments, network interface addresses and address types, the global Bonjour
 * setting, the multicast range and web access through an HTTP proxy. Each handler makes a single
 * call to the injected service and adds no logic or state of its own. GET handlers wrap a list in
 * UnpagedCollectionWrapper or a single object in SingleWrapper. PUT handlers answer 204 with no
 * body, and only the web access update runs bean validation on its input.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.globalsettings;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

import com.dortedex.aam.admin.service.GlobalSettingsIFService;

import cz.nn.common.spring.web.page.SingleWrapper;
import cz.nn.common.spring.web.page.UnpagedCollectionWrapper;

import java.util.List;

import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/webapi/v1")
public class GlobalSettingsIFController {

    /**
     * Field injection means every handler shares one service instance, so any caching or locking
     * has to live in the service.
     */
    @Autowired
    private GlobalSettingsIFService globalSettingsIFService;

    @GetMapping(value = "/globalSettings/nodes",  produces = APPLICATION_JSON_VALUE)
    public UnpagedCollectionWrapper<NodeInfoJson> getNodes() {
        List<NodeInfoJson> nodes = globalSettingsIFService.getNodes();
        return new UnpagedCollectionWrapper<>(nodes);
    }

    /**
     * The node comes from the path and the assignments from the body; unlike the other PUT
     * handlers, this one declares no consumes type.
     */
    @PutMapping(value = "/globalSettings/nodes/{nodeId}/interface")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void assignInterfaces(@PathVariable int nodeId, @RequestBody NetInterfaceAddrAssignListJson netInterfaceAddrId) {
        globalSettingsIFService.assignInterfaces(nodeId, netInterfaceAddrId);
    }

    @GetMapping(value = "/network/netInterfaceAddrs",  produces = APPLICATION_JSON_VALUE)
    public UnpagedCollectionWrapper<NetInterfaceAddrJson> getNetInterfaceAddrs(@RequestParam(value = "nodeId", required = false) Integer nodeId) {
        List<NetInterfaceAddrJson> netInterfaceAddrs = globalSettingsIFService.getNetInterfaceAddrs(nodeId);
        return new UnpagedCollectionWrapper<>(netInterfaceAddrs);
    }

    @GetMapping(value = "/network/netInterfaceAddrTypes",  produces = APPLICATION_JSON_VALUE)
    public UnpagedCollectionWrapper<NetInterfaceAddrTypeJson> getNetInterfaceAddrTypes() {
        // The variable name is reused from the address handler, but it holds address types, not
        // addresses.
        List<NetInterfaceAddrTypeJson> netInterfaceAddrs = globalSettingsIFService.getNetInterfaceAddrTypes();
        return new UnpagedCollectionWrapper<>(netInterfaceAddrs);
    }

    @PutMapping(value = "/network/bonjourGlob", consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void setBonjourGlob(@RequestBody BonjourJson bonjourJson) {
        globalSettingsIFService.setBonjourGlobal(bonjourJson);
    }

    @GetMapping(value = "/network/bonjourGlob",  produces = APPLICATION_JSON_VALUE)
    public SingleWrapper<BonjourJson> getBonjourGlob() {
        // The service result is wrapped as is, so a null result becomes a wrapper around null
        // rather than a 404.
        return new SingleWrapper<>(globalSettingsIFService.getBonjourGlobal());
    }

    @GetMapping(value = "/globalSettings/mcastRange", produces = APPLICATION_JSON_VALUE)
    public SingleWrapper<MCastRangeJson> getMCastRange() {
        MCastRangeJson mcastRangeJson = globalSettingsIFService.getMCastRange();
        return new SingleWrapper<>(mcastRangeJson);
    }

    @PutMapping(value = "/globalSettings/mcastRange", consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void updateMcast(@RequestBody MCastRangeJson range) {
        globalSettingsIFService.setMCastRange(range);
    }

    @GetMapping(value = "/network/webAccess", produces = APPLICATION_JSON_VALUE)
    public SingleWrapper<HttpProxyJson> getWebAccess() {
        return new SingleWrapper<>(globalSettingsIFService.getWebAccess());
    }

    @PutMapping(value = "/network/webAccess", consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void updateWebAccess(@Valid @RequestBody HttpProxyJson httpProxyJson) {
        globalSettingsIFService.updateWebAccess(httpProxyJson);
    }

}
