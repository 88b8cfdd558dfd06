// Stand-in for the gamepad SDK's listener interface (the SDK cannot be had here).
package controller;

public interface GamepadListener {
    void onButtonEvent(ButtonEvent event);

    void onHatEvent(HatEvent event);

    void onAxisEvent(AxisEvent event);
}
