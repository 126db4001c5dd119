package com.dortevan.persistencelayer.util;

import java.util.Collection;
import java.util.function.Consumer;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Saves new staging rows in bulk, each call in its own transaction. The collections passed in are
 * not modified; they are saved in their iteration order.
 */
@Component
public class EntityManagerHelper {

    private static final int BATCH_SIZE = 1000;

    @PersistenceContext
    private EntityManager entityManager;

    /**
     * Inserts new entities, flushing and clearing the persistence context every BATCH_SIZE rows.
     */
    @Transactional
    public <T> void bulkSave(final Collection<T> entities) {
        saveInBatches(entities, entityManager::persist);
    }

    /**
     * Inserts new entities and leaves the generated ids on the instances passed in; no cascade
     * beyond what persist does, no clearing.
     */
    @Transactional
    public <T> void bulkSaveWithoutClear(final Collection<T> entities) {
        entities.forEach(entityManager::persist);
        entityManager.flush();
    }

    /**
     * Merges saved entities, which writes what they cascade on merge (treatment tiers).
     */
    @Transactional
    public <T> void bulkSaveMerge(final Collection<T> entities) {
        saveInBatches(entities, entityManager::merge);
    }

    /**
     * Saves each entity, flushing and clearing the persistence context every BATCH_SIZE rows and
     * at the end.
     */
    private <T> void saveInBatches(final Collection<T> entities, final Consumer<T> save) {
        int count = 0;
        for (T entity : entities) {
            save.accept(entity);
            if (++count % BATCH_SIZE == 0) {
                entityManager.flush();
                entityManager.clear();
            }
        }
        entityManager.flush();
        entityManager.clear();
    }
}
