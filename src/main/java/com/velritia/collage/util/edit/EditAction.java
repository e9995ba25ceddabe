package com.velritia.collage.util.edit;

/**
 * One edit operation that an edit fragment hands to its host activity; the host keeps the pending
 * ones until they are applied or dropped.
 */
public interface EditAction {
}
