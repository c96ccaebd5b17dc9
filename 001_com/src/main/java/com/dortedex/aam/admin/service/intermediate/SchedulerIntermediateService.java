/*
 * Declares scheduler deletion by id for reuse across services.
 */
package com.dortedex.aam.admin.service.intermediate;

/**
 * Scheduler operations shared by several services.
 */
public interface SchedulerIntermediateService {

    void deleteScheduler(Integer schedulerId);
}
