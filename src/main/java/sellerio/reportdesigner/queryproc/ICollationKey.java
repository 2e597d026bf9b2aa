/*
 * Declares comparable keys that also return the object they wrap.
 */
package sellerio.reportdesigner.queryproc;

public interface ICollationKey {
	abstract int compareTo(ICollationKey s1);

	abstract boolean equals(Object s);

	abstract int hashCode();

	abstract Object getSourceObject();
}
