package quaretor.wifi.comm;

import java.util.ArrayList;

/**
 * Per-model settings tables. Param_List holds parallel lists: index i of every list belongs to
 * the model ModalID.get(i); ParamConvert.getIndexByDID finds that index for a lock.
 */
public class ParamList {

    public static class Gateway_List {
        public Gateway_List() {
        }
    }

    public static class Param_List {
        // model key: the first two DID bytes (customer, model) as lower-case hex, e.g. "0101"
        public ArrayList<String> ModalID = new ArrayList<String>();

        // protocol range of the model, one byte each as hex
        public ArrayList<String> StartVer = new ArrayList<String>();
        public ArrayList<String> EndVer = new ArrayList<String>();

        public ArrayList<String> Is_BLE_manual_locking = new ArrayList<String>();
        public ArrayList<String> ar_update_with_restore = new ArrayList<String>();
        public ArrayList<String> manufacturer_code_name = new ArrayList<String>();
        public ArrayList<String> netcode_schedule = new ArrayList<String>();
        public ArrayList<String> popup_for_adding_more_than_50_cards = new ArrayList<String>();
        public ArrayList<String> power_reset_before_fwupg = new ArrayList<String>();

        public ArrayList<Integer> auto_locking_delay_max = new ArrayList<Integer>();
        public ArrayList<Integer> auto_locking_delay_min = new ArrayList<Integer>();

        // client types the model takes, "1" = supported
        public ArrayList<String> IsBLE = new ArrayList<String>();
        public ArrayList<String> IsCode = new ArrayList<String>();
        public ArrayList<String> IsGateWay = new ArrayList<String>();
        public ArrayList<String> IsNetCode = new ArrayList<String>();
        public ArrayList<String> IsNFC_Card = new ArrayList<String>();
        public ArrayList<String> IsNFC_Phone = new ArrayList<String>();
        public ArrayList<String> IsVariCode = new ArrayList<String>();

        public Param_List() {
        }
    }
}
