/*
 * Wraps each call to LogsController.download with status notifications: an IN_PROGRESS event goes
 * out before the download runs and a READY event after it returns. If the download throws, READY
 * is still sent unless the exception is an AxisErrorException, and the original exception is
 * rethrown in every case. Each event is a BaseEvent whose properties hold the DownloadStatusJson
 * serialized to JSON.
 */
package com.dortedex.aam.admin.aspect;

import com.dortedex.aam.admin.apiweb.v1.controller.logs.DownloadStatus;
import com.dortedex.aam.admin.apiweb.v1.controller.logs.DownloadStatusJson;
import com.dortedex.aam.admin.notification.ReportNotificationProducer;
import com.dortedex.aam.admin.notification.base.BaseEvent;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import cz.nn.common.spring.web.error.AxisErrorException;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Aspect
public class ReportAspect {
    private final ReportNotificationProducer reportNotificationProducer;

    @Autowired
    public ReportAspect(ReportNotificationProducer reportNotificationProducer) {
        this.reportNotificationProducer = reportNotificationProducer;
    }

    @Around("execution(* com.dortedex.aam.admin.apiweb.v1.controller.logs.LogsController.download(..))")
    public Object messageBeforeDownloadingLogs(ProceedingJoinPoint joinPoint) throws Throwable {
        // Sent before proceed, so if serialization or the producer fails here, the download never
        // runs.
        notify(new DownloadStatusJson(DownloadStatus.IN_PROGRESS));

        Object response;
        try {
            response = joinPoint.proceed();
        } catch (Throwable e) {
            if (!(e instanceof AxisErrorException)) {
                notify(new DownloadStatusJson(DownloadStatus.READY));
            }
            throw e;
        }
        notify(new DownloadStatusJson(DownloadStatus.READY));
        return response;
    }

    /**
     * Creates a fresh ObjectMapper on each call and lets JsonProcessingException propagate through
     * the advice; startWaitingForMoreMessages(1000) follows every event.
     */
    private void notify(DownloadStatusJson data) throws JsonProcessingException {
        BaseEvent baseEvent = new BaseEvent();
        baseEvent.setProperties(new ObjectMapper().writeValueAsString(data));
        reportNotificationProducer.processNotify(baseEvent);
        reportNotificationProducer.startWaitingForMoreMessages(1000);
    }
}
