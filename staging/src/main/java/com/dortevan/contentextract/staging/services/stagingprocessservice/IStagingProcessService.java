/*
 * Entry points for staging the given extracts and deleting orphaned staging data.
 */
package com.dortevan.contentextract.staging.services.stagingprocessservice;

import java.util.List;

public interface IStagingProcessService {

    void deleteOrphanedData();

    void buildStagingData(List<Long> extractIds);
}
