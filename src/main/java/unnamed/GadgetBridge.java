/*
 * Contract between the app and a gadget connection layer. Callers query gadget names, connection
 * state and Paks, store credentials, add, remove, rename or delete devices, and trigger a refresh
 * or scanning. Events come back through the GadgetCallback given to setCallback, keyed by device
 * name and MAC address.
 */
package unnamed;

import com.softproduct.mylbw.api.impl.dto.GadgetNameAndMac;
import com.softproduct.mylbw.model.Pak;

import java.util.List;

public interface GadgetBridge {
    List<String> getGadgetNames();

    boolean isConnected();

    List<Pak> getPaks();

    void setCallback(GadgetCallback callback);

    void saveCredentials(String user, String password, String token);

    void addDevice(String name, String mac);

    void removeDevice(String mac);

    void deleteGadget(String name);

    void renameGadget(String oldName, String newName);

    void refresh();

    void setScanning(boolean scanning);

    /**
     * Errors arrive as ErrorInfo, either for one device or for a failed transfer that names both
     * the gadget and its MAC.
     */
    public interface GadgetCallback {
        void onDeviceAdded(String name, String mac);

        void onDeviceChanged(String name, String mac);

        void onDeviceData(String mac, String[] data);

        void onDeviceError(String mac, ErrorInfo error);

        void onDeviceRemoved(String name, String mac);

        void onGadgetList(String name, List<GadgetNameAndMac> gadgets);

        void onPakEnabled(Pak pak, Boolean enabled);

        void onPakList(List<Pak> paks);

        void onPakMessage(Pak pak, String message);

        void onPaksLoaded(List<Pak> paks);

        void onPakStateChanged(Pak pak, Boolean state);

        void onTransferError(String name, String mac, ErrorInfo error);
    }
}
