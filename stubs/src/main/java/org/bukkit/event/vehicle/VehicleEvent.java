// Stand-in for the Paper server API: base event that keeps the shared state in fields.
package org.bukkit.event.vehicle;

import org.bukkit.entity.Vehicle;
import org.bukkit.event.Event;

public abstract class VehicleEvent extends Event {
    private final Vehicle vehicle;

    public VehicleEvent(Vehicle vehicle) {
        this.vehicle = vehicle;
    }

    public final Vehicle getVehicle() {
        return vehicle;
    }
}
