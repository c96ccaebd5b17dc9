/*
 * Translates filter[...] request parameters into SQL. Each attribute is mapped to a column through
 * the columns map, its values are converted per attribute, and condition writes one predicate per
 * value with its own named parameter. All predicates are joined with "and", including several
 * values of one attribute. Only column names from the map and generated parameter names enter the
 * SQL text, while the values travel in the parameter map. The three maps are only read here, so
 * one factory can serve many requests for the same query shape.
 */
package com.dortedex.aam.admin.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.data.domain.Pageable;
import org.springframework.util.MultiValueMap;

/**
 * Builds an {@link ObjectFilter} from request parameters of the form {@code filter[attribute]=value}.
 * The value may start with an operator: {@code lt:}, {@code gt:}, {@code in:} (comma-separated
 * list) or {@code like:} (contains, case-insensitive); without one it must be equal.
 */
public class ObjectFilterFactory {
    /**
     * The group takes everything between "filter[" and the last "]", so filter[a]b] yields
     * attribute "a]b", which then fails as unknown.
     */
    private static final Pattern FILTER_PARAM = Pattern.compile("^filter\\[(.+)]$");

    /**
     * Public attribute name to the column (alias.column) of the query.
     */
    private final Map<String, String> columns;

    /**
     * Converts a value of an attribute to the type of its column, e.g. an enum name to its code.
     */
    private final Map<String, Function<Object, Object>> converters;

    /**
     * Attributes that are accepted but not turned into conditions; the caller handles them.
     */
    private final List<String> ignoredAttributes;

    public ObjectFilterFactory(Map<String, String> columns, Map<String, Function<Object, Object>> converters,
                               List<String> ignoredAttributes) {
        this.columns = columns;
        this.converters = converters;
        this.ignoredAttributes = ignoredAttributes;
    }

    /**
     * Conditions from the filter parameters (other parameters are skipped); the DAO pages and sorts
     * by the pageable. An unknown attribute or a value the converter rejects throws
     * IllegalArgumentException.
     */
    public ObjectFilter extractFilter(MultiValueMap<String, String> requestParams, Pageable pageable) {
        List<String> conditions = new ArrayList<>();
        Map<String, Object> params = new HashMap<>();
        // index grows across all attributes and values, so every parameter name is unique. For
        // example, filter[name]=a&filter[name]=b on column u.name gives u_name0 and u_name1.
        int index = 0;
        for (Map.Entry<String, List<String>> entry : requestParams.entrySet()) {
            Matcher matcher = FILTER_PARAM.matcher(entry.getKey());
            if (!matcher.matches()) {
                continue;
            }
            String attribute = matcher.group(1);
            if (ignoredAttributes.contains(attribute)) {
                continue;
            }
            String column = columns.get(attribute);
            if (column == null) {
                throw new IllegalArgumentException("Unknown filter attribute " + attribute);
            }
            for (String value : entry.getValue()) {
                String param = column.replace('.', '_') + index++;
                conditions.add(condition(attribute, column, param, value, params));
            }
        }
        String where = conditions.isEmpty() ? "" : " where " + String.join(" and ", conditions);
        return new ObjectFilter(where, params);
    }

    private String condition(String attribute, String column, String param, String value,
                             Map<String, Object> params) {
        if (value.startsWith("in:")) {
            StringJoiner names = new StringJoiner(", ", "(", ")");
            // Items are split on commas. "in:A,B" for parameter u_type0 binds u_type0_0 and
            // u_type0_1 and writes "in (:u_type0_0, :u_type0_1)". A bare "in:" yields one empty
            // item.
            String[] items = value.substring(3).split(",");
            for (int i = 0; i < items.length; i++) {
                String name = param + "_" + i;
                Object converted = convert(attribute, items[i].trim());
                params.put(name, converted);
                names.add(":" + name);
            }
            // Whether the column is cast to text is judged from the first converted item alone.
            return columnFor(column, params.get(param + "_0")) + " in " + names;
        }
        if (value.startsWith("like:")) {
            // The like pattern is built from the raw text; the attribute's converter is not
            // applied.
            params.put(param, "%" + value.substring(5) + "%");
            // Both sides are lower-cased and the column is cast to text, so a column of any type
            // can be matched case-insensitively.
            return "lower(cast(" + column + " as text)) like lower(:" + param + ")";
        }
        // lt and gt are checked only after in and like. "lt:5" writes "column < :param" with 5
        // passed through the converter.
        String operator = "=";
        if (value.startsWith("lt:")) {
            operator = "<";
            value = value.substring(3);
        } else if (value.startsWith("gt:")) {
            operator = ">";
            value = value.substring(3);
        }
        // Without a converter the value stays a String, so columnFor casts the column to text and
        // lt or gt compare as text, where "10" sorts before "9".
        Object converted = convert(attribute, value);
        params.put(param, converted);
        return columnFor(column, converted) + " " + operator + " :" + param;
    }

    private Object convert(String attribute, String value) {
        Function<Object, Object> converter = converters.get(attribute);
        // A converter that rejects the value throws, and that exception passes straight to the
        // caller of extractFilter.
        return converter == null ? value : converter.apply(value);
    }

    /**
     * A text value is compared with the column as text, so it also fits non-text columns.
     */
    private static String columnFor(String column, Object value) {
        return value instanceof String ? "cast(" + column + " as text)" : column;
    }
}
