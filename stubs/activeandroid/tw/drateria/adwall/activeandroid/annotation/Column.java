// Stand-in for the bundled ActiveAndroid ORM, written from its callers.
package tw.drateria.adwall.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a Model field as a stored column. Fields without it are not stored. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
	enum ConflictAction { ROLLBACK, ABORT, FAIL, IGNORE, REPLACE }

	/** Column name; the field name when empty. */
	String name() default "";

	/** Adds UNIQUE ON CONFLICT onUniqueConflicts to the column. */
	boolean unique() default false;

	/** Creates an index on the column. */
	boolean index() default false;

	ConflictAction onUniqueConflicts() default ConflictAction.FAIL;
}
