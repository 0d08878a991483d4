package v2.com.playhaven.model;

/**
 * Stand-in for the Playhaven SDK's ad content; none is ever received here.
 */
public class PHContent
{
}
