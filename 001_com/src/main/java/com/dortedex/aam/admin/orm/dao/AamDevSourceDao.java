/*
 * Declares storage and query operations for device sources, together with checks of which input
 * types a device type accepts and which power option an input type allows. Sources are read one at
 * a time, with their device, in Spring Data pages filtered by named parameters or by an
 * ObjectFilter, or as plain lists by property, category, type or device.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamDevSource;
import com.dortedex.aam.admin.util.ObjectFilter;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamDevType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamInputType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceType;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface AamDevSourceDao {

    AamDevSource saveAamDevSource(AamDevSource aamDevSource);

    AamDevSource updateAamDevSource(AamDevSource aamDevSource);

    void deleteAamDevSource(int id);

    AamDevSource getAamDevSource(Integer id);

    AamDevSource getAamDevSourceWithDev(Integer id);

    Optional<AamDevSource> findById(Integer id);

    Page<AamDevSource> getAamDevSources(
            Pageable page,
            String name,
            List<NetspkEAamSourceType> types,
            NetspkEAamSourceCategory category,
            Integer devId,
            Integer propId,
            List<Integer> ids,
            Boolean activable
    );

    Page<AamDevSource> getAamDevSourcesFiltered(Pageable pageable, ObjectFilter objectFilter);

    List<AamDevSource> getPureSources(Collection<NetspkEAamSourceType> type, Collection<NetspkEAamSourceCategory> category, Integer devId, Boolean activable);

    boolean isUsedByIntercom(Integer id);

    List<NetspkEAamInputType> getInputs(NetspkEAamDevType devType);

    /**
     * Returns a boxed Boolean, unlike the two check methods below, which return primitive boolean.
     */
    Boolean getAvailablePower(NetspkEAamInputType inputType);

    boolean checkCorrectPowerOption(Boolean power, NetspkEAamInputType inputType);

    boolean checkCorrectInputType(NetspkEAamDevType devType, NetspkEAamInputType inputType);

    List<AamDevSource> findSourceByPropId(NetspkEAamSourceType type, Integer propId);

    List<AamDevSource> findSourceByCategoryId(Integer categoryId);

    /**
     * Takes the source type as an Integer, whereas the other type filters take
     * NetspkEAamSourceType.
     */
    List<AamDevSource> findSourceByType(Integer type);

    List<AamDevSource> findSourceByDevId(Integer devId);

    /**
     * Takes the same arguments as findSourceByPropId, in the opposite order.
     */
    List<AamDevSource> findByPropIdAndType(Integer propId, NetspkEAamSourceType type);
}
