/*
 * Caches textures by key: load reuses a cached texture unless it has no frame, and releaseResource
 * disposes a texture and removes its entry.
 */
package unnamed;

import java.util.Enumeration;

public final class ResourceManager {    
    CellMap resources = new CellMap();

    public final Texture load(final String key, final boolean autoClear) {
        if(key == null) {
            return null;
        }

        Texture resource = (Texture)resources.get(key);
        // A texture whose frame is null is rebuilt and replaces the cached entry.
        if(resource == null || resource.frame == null) {
            resource = new Texture(key, autoClear);
            resources.put(key, resource);
        }

        return resource;
    }

    public final void releaseResource(final Texture resource) {
        // Lookup is by identity, so only the first key that holds this texture is removed.
        final Enumeration keys = resources.keys();
        while(keys.hasMoreElements()) {
            final String key = (String)keys.nextElement();
            final Texture candidate = (Texture)resources.get(key);
            if(resource == candidate) {
                //found: dispose it and remove this reference
                resource.dispose();
                resources.remove(key);
                break;
            }
        }
    }
}
