// Stands in for the column map of the outside chart engine, which no registry serves. The
// stand-in Chart always draws the first numeric column against the first other column, so the
// map carries no members.
package sellerio.util;

/**
 * Maps data columns to chart roles.
 */
public interface IColumnMap
{
}
