/*
 * Starts the staging process on a POST request, either for one extract or with no extract given,
 * and answers at once with a map describing what was started. A given extract id is first checked
 * through the extract DAO, and staging runs only if that extract exists. The work runs on a new
 * thread, so the reply confirms the start, not the outcome.
 */
package com.dortevan.contentextract.staging;

import com.dortevan.contentextract.staging.services.stagingservice.IStagingService;
import com.dortevan.persistencelayer.daos.uiextract.ICFGExtractDao;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public final class EndpointRunStaging {

    private static final Logger LOG = ESAPI.getLogger(EndpointRunStaging.class);

    public static final String MAPPING = "/actuators/runstaging";

    private final IStagingService stagingService;
    private final ICFGExtractDao extractDao;

    @Autowired
    EndpointRunStaging (ICFGExtractDao extractDao, IStagingService stagingService) {
        this.extractDao = extractDao;
        this.stagingService = stagingService;
    }

    @PostMapping(MAPPING)
    public Map<String, Object> runStaging(@RequestParam(name = "extractId") Optional<Long> optionalExtractId) {
        Map<String, Object> map = new HashMap<>();
        String processStartMessage;
        if (optionalExtractId.isPresent()) {
            Long eid = optionalExtractId.get();
            map.put("extractId", eid);
            // A null result is treated as an unknown extract: no thread starts, and the message
            // reports the id, e.g. extractId=42 gives "Can't find extractId 42".
            if (extractDao.findByExtractId(eid) == null) {
                processStartMessage = String.format("Can't find extractId %s", eid);
            } else {
                new Thread(() -> stagingService.executeStagingProcess(eid)).start();
                processStartMessage = String.format("Staging process invoked manually for extract %s at: %s", eid, LocalDateTime.now());
            }
        } else {
            // Calls the no-argument overload of executeStagingProcess; exceptions thrown on this
            // thread never reach the response.
            new Thread(stagingService::executeStagingProcess).start();
            processStartMessage = String.format("Staging process invoked manually at: %s", LocalDateTime.now());
        }
        LOG.info(Logger.EVENT_UNSPECIFIED, processStartMessage);
        map.put("message", processStartMessage);
        return map;
    }
}
