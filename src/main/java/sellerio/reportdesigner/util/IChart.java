/*
 * Adds no members of its own to the common chart interface it extends.
 */
package sellerio.reportdesigner.util;

public interface IChart extends sellerio.common.util.internal.IChart{
}
