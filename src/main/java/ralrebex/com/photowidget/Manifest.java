/*
 * Holds the C2D_MESSAGE permission name as a string constant.
 */
package ralrebex.com.photowidget;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE = "com.example.photowidget.permission.C2D_MESSAGE";
    }
}
