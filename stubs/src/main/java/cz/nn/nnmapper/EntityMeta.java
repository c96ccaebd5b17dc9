// Stand-in for the maker's absent ORM library (nnmapper), written from its callers in this project.
package cz.nn.nnmapper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.temporal.Temporal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.jdbc.support.JdbcUtils;

/**
 * Cached mapping of an entity class: table = snake_case of the simple class name, one column per
 * plain-valued field (superclass fields included) named by snake_case of the field name. Static,
 * transient and {@link Assoc} fields and fields of other types (entities, lists) are not columns.
 */
public final class EntityMeta {

    private static final Map<Class<?>, EntityMeta> CACHE = new ConcurrentHashMap<>();

    /**
     * One column: its field, its name and its position among the entity's columns.
     */
    static final class Col {
        final Field field;
        final String name;
        final int pos;

        Col(Field field, String name, int pos) {
            this.field = field;
            this.name = name;
            this.pos = pos;
        }
    }

    private final Class<?> type;
    private final String table;
    private final List<Col> columns = new ArrayList<>();
    private final List<Col> ids = new ArrayList<>();
    private final IdType idType;
    /** Columns by Java field name, by column name and by lower-cased field name. */
    private final Map<String, Col> byName = new HashMap<>();
    /** Instance fields that are not columns (associations). */
    private final List<Field> others = new ArrayList<>();

    private EntityMeta(Class<?> type) {
        this.type = type;
        this.table = snake(type.getSimpleName());
        List<Class<?>> hierarchy = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            hierarchy.add(0, c);
        }
        Map<String, Field> fields = new LinkedHashMap<>();
        for (Class<?> c : hierarchy) {
            for (Field f : c.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()) {
                    continue;
                }
                fields.putIfAbsent(f.getName(), f);
            }
        }
        IdType firstIdType = null;
        for (Field f : fields.values()) {
            f.setAccessible(true);
            if (f.isAnnotationPresent(Assoc.class) || !isPlain(f.getType())) {
                others.add(f);
                continue;
            }
            Col col = new Col(f, snake(f.getName()), columns.size());
            columns.add(col);
            byName.put(col.name, col);
            byName.put(f.getName().toLowerCase(), col);
            byName.put(f.getName(), col);
            Id id = f.getAnnotation(Id.class);
            if (id != null) {
                ids.add(col);
                if (firstIdType == null) {
                    firstIdType = id.type();
                }
            }
        }
        this.idType = firstIdType;
    }

    public static EntityMeta of(Class<?> type) {
        return CACHE.computeIfAbsent(type, EntityMeta::new);
    }

    /**
     * CamelCase to snake_case: an underscore goes before each upper-case letter that follows a lower-case
     * letter or digit. Names already lower case or with underscores stay as they are.
     */
    public static String snake(String name) {
        StringBuilder sb = new StringBuilder(name.length() + 4);
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            if (Character.isUpperCase(ch) && i > 0
                    && (Character.isLowerCase(name.charAt(i - 1)) || Character.isDigit(name.charAt(i - 1)))) {
                sb.append('_');
            }
            sb.append(Character.toLowerCase(ch));
        }
        return sb.toString();
    }

    static String quote(String identifier) {
        return "\"" + identifier + "\"";
    }

    private static boolean isPlain(Class<?> c) {
        return c.isPrimitive() || c == String.class || c == Boolean.class || c == Character.class
                || Number.class.isAssignableFrom(c) || c == UUID.class || c == byte[].class || c.isEnum()
                || Temporal.class.isAssignableFrom(c) || Date.class.isAssignableFrom(c);
    }

    public Class<?> getType() {
        return type;
    }

    public String getTable() {
        return table;
    }

    public List<String> getIdColumns() {
        List<String> names = new ArrayList<>();
        ids.forEach(c -> names.add(c.name));
        return names;
    }

    List<Col> columns() {
        return columns;
    }

    List<Col> ids() {
        return ids;
    }

    IdType idType() {
        return idType;
    }

    /**
     * The columns that tell rows apart: the ids, or every column when the entity has no id.
     */
    List<Col> keyColumns() {
        return ids.isEmpty() ? columns : ids;
    }

    Col singleId() {
        if (ids.size() != 1) {
            throw new IllegalStateException(type.getName() + " needs exactly one @Id field here");
        }
        return ids.get(0);
    }

    /**
     * Column for a Java field name (or a column name); an unknown name is converted to snake_case.
     */
    String columnOf(String name) {
        Col col = find(name);
        return col != null ? col.name : snake(name);
    }

    /**
     * Column of a Java field name or column name; null when there is none.
     */
    Col find(String name) {
        Col col = byName.get(name);
        return col != null ? col : byName.get(name.toLowerCase());
    }

    Col col(String name) {
        Col col = find(name);
        if (col == null) {
            throw new IllegalStateException(type.getName() + " has no column field " + name);
        }
        return col;
    }

    /**
     * The association field holding the given class: a field of that type, or a collection of it when many.
     */
    Field assocField(Class<?> child, boolean many) {
        Field assignable = null;
        for (Field f : others) {
            Class<?> target = many ? elementType(f) : f.getType();
            if (target == null || target == Object.class) {
                continue;
            }
            if (target == child) {
                return f;
            }
            if (assignable == null && target.isAssignableFrom(child)) {
                assignable = f;
            }
        }
        if (assignable == null) {
            throw new IllegalStateException(type.getName() + " has no " + (many ? "collection " : "")
                    + "field for " + child.getName());
        }
        return assignable;
    }

    private static Class<?> elementType(Field f) {
        if (!Collection.class.isAssignableFrom(f.getType())) {
            return null;
        }
        Type g = f.getGenericType();
        if (g instanceof ParameterizedType) {
            Type arg = ((ParameterizedType) g).getActualTypeArguments()[0];
            if (arg instanceof Class) {
                return (Class<?>) arg;
            }
        }
        return null;
    }

    Object newInstance() {
        try {
            Constructor<?> ctor = type.getDeclaredConstructor();
            ctor.setAccessible(true);
            return ctor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + type.getName(), e);
        }
    }

    static Object get(Object obj, Field field) {
        try {
            return field.get(obj);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sets a field; null leaves a primitive field at its value.
     */
    static void set(Object obj, Field field, Object value) {
        if (value == null && field.getType().isPrimitive()) {
            return;
        }
        try {
            field.set(obj, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The JDBC value of a column of obj: enums as their code (getCode()) or name.
     */
    static Object dbValue(Object obj, Col col) {
        return toDb(get(obj, col.field));
    }

    static Object toDb(Object value) {
        if (value instanceof Enum) {
            try {
                Method code = value.getClass().getMethod("getCode");
                return code.invoke(value);
            } catch (NoSuchMethodException e) {
                return ((Enum<?>) value).name();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return value;
    }

    /**
     * Reads column index of rs as a value for the field's type.
     */
    static Object read(ResultSet rs, int index, Field field) throws SQLException {
        Class<?> t = field.getType();
        if (t.isEnum()) {
            Object raw = rs.getObject(index);
            return raw == null ? null : enumOf(t, raw);
        }
        return JdbcUtils.getResultSetValue(rs, index, t);
    }

    private static Object enumOf(Class<?> enumType, Object raw) {
        for (Object constant : enumType.getEnumConstants()) {
            if (raw instanceof Number) {
                Object code = toDb(constant);
                if (code instanceof Number && ((Number) code).intValue() == ((Number) raw).intValue()) {
                    return constant;
                }
            } else if (((Enum<?>) constant).name().equals(raw.toString())) {
                return constant;
            }
        }
        return null;
    }

    /**
     * Key of the row part starting at firstCol (1-based), or null when every key column is NULL.
     */
    Object readKey(ResultSet rs, int firstCol) throws SQLException {
        List<Col> keyCols = keyColumns();
        List<Object> values = new ArrayList<>(keyCols.size());
        boolean any = false;
        for (Col c : keyCols) {
            Object v = rs.getObject(firstCol + c.pos);
            any |= v != null;
            values.add(v);
        }
        if (!any) {
            return null;
        }
        return values.size() == 1 ? values.get(0) : values;
    }

    /**
     * A new instance filled from the row part starting at firstCol (1-based).
     */
    Object readEntity(ResultSet rs, int firstCol) throws SQLException {
        Object obj = newInstance();
        for (Col c : columns) {
            set(obj, c.field, read(rs, firstCol + c.pos, c.field));
        }
        return obj;
    }
}
