package unnamed;

/**
 * Caches loaded models by path. Every request gets a copy, so callers never share the cached
 * instance.
 */
public final class ResourceCache {
  CellMap cache = new CellMap();

  public final Group3D load(String path, float size, ResourceManager loader) {
    return load (path, size, loader, null, null, null);
  }

  public final Group3D load(String path, float size, ResourceManager loader, String includeChildren, String excludeChildren) {
    return load (path, size, loader, includeChildren, excludeChildren, null);
  }

  private Group3D load(
    String path, float size, ResourceManager loader, String includeChildren, String excludeChildren, String unused) {
    // A null path yields null and is never cached.
    if (path == null) {
      return null;
    }

    Group3D cached = (Group3D)cache.get (path);
    Group3D obj;
    if (cached == null) {
      // Failed loads are not cached, so the next call tries again.
      if ((obj = Loader3ds.load (path, size,
                                      loader, includeChildren, excludeChildren, null)) != null) {
        this.cache.put (path, obj);
        // The cached node stays pristine: callers change and dispose what they get.
        obj = obj.duplicate();
      }
    } else {
      obj = cached.duplicate();
      // A copy with a different size is reloaded at the requested size; the cached original keeps
      // its own size.
      if (size != obj.scale) {
        obj.fitToSize (size, includeChildren, excludeChildren);
      }
    }
    return obj;
  }
}
