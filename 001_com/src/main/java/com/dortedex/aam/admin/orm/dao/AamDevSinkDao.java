/*
 * Access to device sinks, addressed either by their own id or by the owning device id. Several
 * lookups come in a plain form and in a form that also loads the related device or source. A sink
 * can also be mapped to the ids of the zones it belongs to.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamDevSink;

import java.util.List;
import java.util.Optional;

/**
 * Device sinks. The default device is the server's own pseudo device; a negative id means there is
 * none.
 */
public interface AamDevSinkDao {
    Integer createDevSinkWithDefaults(Integer deviceId, Integer outputGain);

    AamDevSink getAamDevSink(Integer sinkId);

    AamDevSink getAamDevSinkWithDev(Integer sinkId);

    Optional<AamDevSink> getAamDevSinkWithSource(Integer sinkId);

    AamDevSink updateAamDevSink(AamDevSink aamDevSink);

    List<AamDevSink> listByDevId(Integer devId);

    AamDevSink getByDevId(Integer devId);

    AamDevSink saveAamDevSink(AamDevSink aamDevSink);

    Integer getDefaultDevId();

    List<AamDevSink> getAll();

    List<Integer> getZonesBySink(Integer sinkId);

    Optional<AamDevSink> getByIdOptional(Integer streamid);
}
