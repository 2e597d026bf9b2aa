package sellerio.common.util;

/**
 * A database source whose query takes parameters.
 */
public interface IQueryFileInfo extends IDatabaseInfo {
}
