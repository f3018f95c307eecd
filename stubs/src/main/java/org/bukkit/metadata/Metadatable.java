// Stand-in for the Paper API's Metadatable: only what the plugin calls.
package org.bukkit.metadata;

import java.util.List;

public interface Metadatable {
    List<MetadataValue> getMetadata(String metadataKey);
}
