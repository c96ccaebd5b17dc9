/*
 * Hands out priority values for sources within a priority group of a category, with storage and
 * queries delegated to the DAO. newPriority asks SourcePriorityGroup for the value after the
 * group's current highest. If the group has no room left, it renumbers the group and tries once
 * more. computePriorityByHalving instead places a value midway between a given source and a lower
 * priority in its group, and reports when halving leaves no gap. Renumbering runs in its own
 * serializable transaction and is retried on SaveException.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.SourcePriorityGroup;
import com.dortedex.aam.admin.db.model.sub.AamPropSource;
import com.dortedex.aam.admin.orm.dao.AamPropSourceDao;
import com.dortedex.aam.admin.service.dto.PriorityComputationResult;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.AxisErrorResponse;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneType;
import cz.nn.nnmapper.exception.SaveException;

import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpStatus;
import org.springframework.retry.annotation.Backoff;
import org.springframework.retry.annotation.Retryable;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Component("sourcePriorityGroupService")
@Transactional(readOnly = true)
@Slf4j
public class SourcePriorityGroupServiceImpl implements SourcePriorityGroupService {

    private final AamPropSourceDao aamPropSourceDao;

    /**
     * Used only to look up this service's own Spring bean, so that calls go through the
     * transactional and retry proxy.
     */
    @Autowired
    private ApplicationContext context;

    public SourcePriorityGroupServiceImpl(AamPropSourceDao aamPropSourceDao) {
        this.aamPropSourceDao = aamPropSourceDao;
    }

    /**
     * Attempt count and delay come from the datasource retry properties. Each attempt runs in a
     * fresh serializable transaction, so a conflicting concurrent save fails and is retried rather
     * than interleaving.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW, isolation = Isolation.SERIALIZABLE)
    @Retryable(
            value = {SaveException.class},
            maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"),
            listeners = "retryLogger"
    )
    public void renumberPriorities(int categoryCode, SourcePriorityGroup priorityGroup) {
        log.debug("Trying to renumber source priorities for category with code {} and priority group {}", categoryCode, priorityGroup);
        aamPropSourceDao.renumberPriorities(categoryCode, priorityGroup);
        log.info("Source priorities renumbered for category with code {} and priority group {}", categoryCode, priorityGroup);
    }

    /**
     * Only reads data. The result tells the caller whether it must renumber before using the new
     * value.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW, isolation = Isolation.SERIALIZABLE, readOnly = true)
    public PriorityComputationResult computePriorityByHalving(Integer precedingId, Integer categoryCode) {
        // An unknown preceding ID is reported as a 400 error, not a 500.
        AamPropSource precPropSource = aamPropSourceDao.findById(precedingId)
                .orElseThrow(() -> new AxisErrorException(new AxisErrorResponse("Zone source with ID=" + precedingId + " not found.", HttpStatus.BAD_REQUEST)));

        Integer precPriority = precPropSource.getPriority();
        SourcePriorityGroup precPriorityGroup = SourcePriorityGroup.priorityGroup(precPriority);

        // Takes the first CONTENT-zone priority the DAO returns that lies below the preceding one
        // and within its group. If none qualifies, the group's lower boundary is used.
        Integer precPrecPriority = aamPropSourceDao.findZoneAndDevSinkSourcesGlobal(categoryCode, List.of(NetspkEAamZoneType.CONTENT)).stream()
                .map(AamPropSourceDao.ZoneSourceGlobRaw::getPriority)
                .filter(p -> p < precPriority)
                .filter(p -> p >= precPriorityGroup.lowerBoundary())
                .findFirst()
                .orElse(precPriorityGroup.lowerBoundary());

        PriorityComputationResult result = new PriorityComputationResult();

        // Integer division truncates. For example, 20 and 10 give 15, which is a usable gap.
        result.setNewPriority((precPriority + precPrecPriority) / 2);
        // With 10 and 9 the result is 19/2 = 9, which equals the lower value, so renumbering is
        // flagged.
        result.setNeedsRecompute(precPrecPriority >= result.getNewPriority() || result.getNewPriority() >= precPriority);

        return result;
    }

    @Override
    public Integer newPriority(SourcePriorityGroup priorityGroup,
                               NetspkEAamSourceCategory category) {
        // A null group falls back to LOW.
        priorityGroup = Optional.ofNullable(priorityGroup).orElse(SourcePriorityGroup.LOW);

        Integer currentPriority = aamPropSourceDao.findHighestPriorityByCategoryAndPriorityGroup(category, priorityGroup);

        Optional<Integer> nextPriorityOpt = SourcePriorityGroup.nextPriority(priorityGroup, currentPriority);

        // The renumbering call goes through the proxy because a direct this-call would skip its
        // transaction and retry annotations.
        if (nextPriorityOpt.isEmpty()) {
            //zbehne se kvuli nedostatku mista mezi zdroji. Resi se prepocitani priorit zdroju
            getSpringProxy().renumberPriorities(category.getCode(), priorityGroup);
            // The highest priority must be re-read because renumbering changed the stored values.
            currentPriority = aamPropSourceDao.findHighestPriorityByCategoryAndPriorityGroup(category, priorityGroup);
            nextPriorityOpt = SourcePriorityGroup.nextPriority(priorityGroup, currentPriority);
            // A second failure means renumbering freed no room, which is reported as a 500.
            if (nextPriorityOpt.isEmpty()) {
                throw new AxisErrorException(new AxisErrorResponse("Zone sources internal priority renumbering failed.", HttpStatus.INTERNAL_SERVER_ERROR));
            }
        }

        return nextPriorityOpt.get();
    }

    private SourcePriorityGroupServiceImpl getSpringProxy() {
        //kvuli transakcnosti - bude pouzit transakcni proxy bean
        return context.getBean(getClass());
    }
}
