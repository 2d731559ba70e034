/*
 * Callback that receives a single name string; TeamClickTask passes it the tapped team's name
 * value.
 */
package app.guide;

public interface ClickCallback {
    void onClick(String name);
}
