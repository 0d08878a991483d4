package v2.com.playhaven.model;

/**
 * Stand-in for the Playhaven SDK's display error.
 */
public class PHError
{
}
