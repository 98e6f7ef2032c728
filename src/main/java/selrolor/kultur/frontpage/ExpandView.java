/*
 * Declares isAllMeasured and rebuild for implementing classes to provide.
 */
package selrolor.kultur.frontpage;

public interface ExpandView
{
	public boolean isAllMeasured();
	public void rebuild();
}
