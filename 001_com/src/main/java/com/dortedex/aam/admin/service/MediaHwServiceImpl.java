/*
 * Lists media hardware endpoints with their node names, and adds them to zones or removes them
 * through a monitor sink on the default device. assignToZone finds or creates that sink and hands
 * its id to SinkService. unassignFromZone only looks the sink up, so it never creates one. Both
 * use findMonitorSink, which matches a sink by type HW_ENDPOINT and by a propid equal to the
 * endpoint id.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.MediaHwJson;
import com.dortedex.aam.admin.db.model.sub.AamDevSink;
import com.dortedex.aam.admin.db.model.sub.DbItfInstances;
import com.dortedex.aam.admin.db.model.sub.MediaHwEndpoint;
import com.dortedex.aam.admin.orm.dao.AamDevSinkDao;
import com.dortedex.aam.admin.orm.dao.DbItfInstancesDao;
import com.dortedex.aam.admin.orm.dao.MediaHwEndpointDao;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.AxisErrorResponse;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSinkType;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class MediaHwServiceImpl implements MediaHwService {

    private final MediaHwEndpointDao mediaHwEndpointDao;
    private final DbItfInstancesDao dbItfInstancesDao;
    private final AamDevSinkDao aamDevSinkDao;
    private final SinkService sinkService;

    public MediaHwServiceImpl(MediaHwEndpointDao mediaHwEndpointDao, DbItfInstancesDao dbItfInstancesDao,
                              AamDevSinkDao aamDevSinkDao, SinkService sinkService) {
        this.mediaHwEndpointDao = mediaHwEndpointDao;
        this.dbItfInstancesDao = dbItfInstancesDao;
        this.aamDevSinkDao = aamDevSinkDao;
        this.sinkService = sinkService;
    }

    @Override
    public List<MediaHwJson> getMediaHws() {
        // Nodes with a null name are left out because Collectors.toMap rejects null values, so
        // their endpoints get a null nodeName. A duplicate node id would make toMap throw.
        Map<Integer, String> nodeNames = dbItfInstancesDao.getAll().stream()
                .filter(node -> node.getName() != null)
                .collect(Collectors.toMap(DbItfInstances::getId, DbItfInstances::getName));
        return mediaHwEndpointDao.getAll().stream().map(endpoint -> {
            MediaHwJson mediaHwJson = new MediaHwJson();
            mediaHwJson.setId(endpoint.getId());
            mediaHwJson.setName(endpoint.getName());
            mediaHwJson.setNodeId(endpoint.getNodeid());
            mediaHwJson.setNodeName(nodeNames.get(endpoint.getNodeid()));
            return mediaHwJson;
        }).toList();
    }

    @Override
    @Transactional
    public void assignToZone(Integer zoneId, Integer hwId) {
        // The endpoint is read first so that a new sink can copy its name.
        MediaHwEndpoint endpoint = mediaHwEndpointDao.getMedia(hwId);
        // The sink is made only once per endpoint and reused for every later zone. An endpoint
        // assigned to zones 3 and 5 therefore has a single sink linked twice.
        AamDevSink monitorSink = findMonitorSink(hwId).orElseGet(() -> {
            AamDevSink newSink = new AamDevSink();
            newSink.setDevid(aamDevSinkDao.getDefaultDevId());
            newSink.setTypeEnum(NetspkEAamSinkType.HW_ENDPOINT);
            newSink.setPropid(hwId);
            newSink.setName(endpoint.getName());
            return aamDevSinkDao.saveAamDevSink(newSink);
        });
        // Both steps share one transaction, so a runtime failure in assignSinkToZone also rolls
        // back a sink created just above.
        sinkService.assignSinkToZone(zoneId, monitorSink.getId());
    }

    @Override
    @Transactional
    public void unassignFromZone(Integer zoneId, Integer hwId) {
        // No sink means the endpoint was never assigned to any zone, so the 404 is raised here. A
        // sink that exists but is not in this zone is left to deleteSinkFromZone.
        AamDevSink monitorSink = findMonitorSink(hwId).orElseThrow(() -> new AxisErrorException(new AxisErrorResponse(
                "Media hardware endpoint " + hwId + " is not assigned to zone " + zoneId, HttpStatus.NOT_FOUND)));
        sinkService.deleteSinkFromZone(zoneId, monitorSink.getId());
    }

    private Optional<AamDevSink> findMonitorSink(Integer hwId) {
        // Every call scans all sinks of the default device. If several sinks share the propid,
        // findFirst takes the first match.
        return aamDevSinkDao.listByDevId(aamDevSinkDao.getDefaultDevId()).stream()
                .filter(sink -> sink.getTypeEnum() == NetspkEAamSinkType.HW_ENDPOINT && hwId.equals(sink.getPropid()))
                .findFirst();
    }
}
