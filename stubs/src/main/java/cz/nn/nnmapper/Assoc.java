// Stand-in for the maker's absent ORM library (nnmapper), written from its callers in this project.
package cz.nn.nnmapper;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Association field, not a column. Sides are Java field names.
 * fkThere = "childField=parentField": the key lives in the associated (child) table.
 * fkHere = "parentField[=childField]": the key lives in this table; without "=childField" it points at the child's id.
 * value = "x": the same field on both sides, like fkThere = "x=x".
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Assoc {

    String fkThere() default "";

    String fkHere() default "";

    String value() default "";
}
