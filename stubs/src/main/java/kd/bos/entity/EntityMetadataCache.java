/* Stand-in for the platform's EntityMetadataCache: entity types by name, and the entity -> parent list of entity_parents.properties. */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private static final Properties PARENTS = new Properties();

    static {
        try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/entity_parents.properties")) {
            PARENTS.load(in);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public static MainEntityType getDataEntityType(String name) {
        return TYPES.computeIfAbsent(name, MainEntityType::new);
    }

    /** The entity -> parent entity pairs (stand-in only). */
    public static Properties getParents() {
        return PARENTS;
    }

    /** The entity whose table this entity shares (stand-in only). */
    public static String getRootEntity(String name) {
        String root = name;
        while (PARENTS.containsKey(root)) {
            root = PARENTS.getProperty(root);
        }
        return root;
    }
}
