/**
 * Exposes a revision identifier as a constant string.
 */
public class svnRevision {
	public static final String revision="980";	
}
