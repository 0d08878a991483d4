package v2.com.playhaven.requests.content;

/**
 * Stand-in for the Playhaven SDK's content request type.
 */
public class PHContentRequest
{
	/**
	 * No constants here, unlike the SDK's dismiss types.
	 */
	public enum PHDismissType
	{
	}
}
