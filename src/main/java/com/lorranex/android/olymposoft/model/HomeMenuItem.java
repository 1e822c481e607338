/*
 * Defines the fixed entries of two menus, a main list and a profile list, as static lists filled
 * once in static initializers and returned by getHomeItems and getProfileItems. Each entry pairs
 * an int id from the constants with a label, a drawable resource and an enabled flag. The getters
 * return the shared lists themselves. Any change a caller makes, to a list or to an item through
 * setEnabled, is therefore seen by every later caller.
 */
package com.lorranex.android.olymposoft.model;

import com.lorranex.android.olymposoft.R;

import java.util.ArrayList;
import java.util.List;

public class HomeMenuItem {

    /**
     * The ten ids are distinct across both lists, so one id identifies an entry wherever it sits.
     * Entries are stored in the order they are added, not in id order.
     */
    public static final int RESERVATIONS = 4;
    public static final int NOTIFICATIONS = 3;
    public static final int COMPLAINT = 5;
    public static final int COMUNICATIONS = 6;
    public static final int AUTHS = 1;
    public static final int ACCESS_24_7 = 2;
    public static final int PROFILE = 9;
    public static final int NOTIFICATION_SETTINGS = 10;
    public static final int CHANGE_PASSWORD = 8;
    public static final int SINGOUT = 7;

    final static List<HomeMenuItem> items = new ArrayList<>();
    final static List<HomeMenuItem> profileItems = new ArrayList<>();

    static {
        items.add(new HomeMenuItem(ACCESS_24_7, "Acceso 24/7", R.drawable.ic_acceso247_verde, true));
        items.add(new HomeMenuItem(COMPLAINT, "Reclamos", R.drawable.ic_reclamos_verde, true));
        items.add(new HomeMenuItem(AUTHS, "Autorizaciones", R.drawable.ic_autorizaciones_verde, true));
        items.add(new HomeMenuItem(COMUNICATIONS, "Comunicados", R.drawable.ic_comunicados_verde, true));
        items.add(new HomeMenuItem(RESERVATIONS, "Reservas", R.drawable.ic_reservas_verde, true));
        items.add(new HomeMenuItem(NOTIFICATIONS, "Notificaciones", R.drawable.ic_notificaciones_verde, true));
        items.add(new HomeMenuItem(PROFILE, "Perfil", R.drawable.ic_perfil_verde, true));
    }

    static {
        // This entry reuses the notifications icon from the main list.
        profileItems.add(new HomeMenuItem(NOTIFICATION_SETTINGS, "Ajustes de notificaciones", R.drawable.ic_notificaciones_verde, true));
        profileItems.add(new HomeMenuItem(CHANGE_PASSWORD, "Cambiar contraseña", R.drawable.ic_key_verde, true));
        profileItems.add(new HomeMenuItem(SINGOUT, "Cerrar Sesión", R.drawable.ic_exit_to_app_24dp, true));
    }

    private int id;
    private String name;
    private int image;
    private boolean enabled;

    /**
     * image has no setter, so the resource passed here is the one the item keeps.
     */
    public HomeMenuItem(int id, String name, int resource, boolean enabled){
        this.id = id;
        this.name = name;
        this.image = resource;
        this.enabled = enabled;
    }

    public static List<HomeMenuItem> getHomeItems(){
        return items;
    }

    public static List<HomeMenuItem> getProfileItems(){
        return profileItems;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getImage() {
        return image;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
