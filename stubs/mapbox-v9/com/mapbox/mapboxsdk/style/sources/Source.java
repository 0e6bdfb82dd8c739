// Stand-in for mapbox-android-sdk 9.2.1's com.mapbox.mapboxsdk.style.sources.Source (served, but its native map library runs only on a device).
package com.mapbox.mapboxsdk.style.sources;

/** Data that style layers draw. */
public abstract class Source {
    /** The style holding the source (stand-in plumbing): told when its data changes. */
    public interface Owner {
        void sourceChanged(Source source);
    }

    private final String id;
    private Owner owner;

    protected Source(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setOwner(Owner owner) {
        this.owner = owner;
    }

    protected void changed() {
        if (owner != null) {
            owner.sourceChanged(this);
        }
    }
}
