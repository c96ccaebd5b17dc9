/*
 * Declares the agenda operations: listing agenda items for a date, starting or stopping a
 * scheduled event, switching its source, polling a queued command's outcome and computing
 * dashboard setup hints.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.AgendaItemJson;
import com.dortedex.aam.admin.api.json.DashboardHintJson;

import java.time.LocalDate;
import java.util.List;

public interface AgendaService {

    List<AgendaItemJson> getAgendaData(LocalDate date);

    void selectSource(int schedEventId, int selectedSource);

    Integer stopEvent(int schedEventId);

    Integer startEvent(int schedEventId);

    boolean checkCommand(Integer commandId);

    DashboardHintJson getHints();
}
