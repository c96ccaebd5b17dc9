/*
 * Points to a site API resource by its uuid alone. The reference is immutable: the uuid is set
 * once in the constructor and only a getter is generated.
 */
package com.dortedex.aam.admin.apisite;

import java.util.UUID;

import lombok.Getter;

/**
 * Reference to a resource of the site API by its uuid.
 */
@Getter
public class ResourceReference {
    private final UUID uuid;

    public ResourceReference(UUID uuid) {
        this.uuid = uuid;
    }
}
