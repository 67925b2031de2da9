/*
 * Fills the per-model settings table from rows written in code: WriteHardCode builds a fresh
 * Param_List, appends one row per model through AddModel, and then makes it MyApp.getParam, which
 * ParamConvert reads by the index of a lock's model key.
 */
package quaretor.server.xml;

import com.melrato.ble.quaretor.MyApp;

import quaretor.wifi.comm.ParamList;

/**
 * The built-in per-model table, written into MyApp.getParam at start.
 */
public class parameter_HardCode {

    public static boolean IsUnderXML = false;

    /**
     * Replaces MyApp.getParam with the built-in rows.
     */
    public static void WriteHardCode() {
        ParamList.Param_List p = new ParamList.Param_List();

        //          model   start end   manual restore mfg          netcode 50cards fw_reset      max min BLE Code GW  Net  Card Phone
        AddModel(p, "0101", "06", "08", "0", "0", "",          "",     "0", "no_need",    99, 1, "1", "0", "1", "0", "1", "1");
        AddModel(p, "0102", "06", "08", "1", "1", "",          "",     "0", "check_logs", 99, 1, "1", "1", "1", "0", "1", "1");
        // For model 0201, "codelocks" and "kic" make ParamConvert.IsCodeLock true and
        // IsCodeLock_KIC return "kic", and EndVer "08" parses as hex to 8 in getLockVersion when
        // the lock has no stored MIME type.
        AddModel(p, "0201", "07", "08", "0", "0", "codelocks", "kic",  "1", "popup_only", 30, 3, "1", "1", "1", "1", "1", "0");
        AddModel(p, "0103", "08", "09", "1", "1", "",          "",     "0", "no_need",    99, 1, "1", "0", "1", "0", "1", "1");

        // The whole list is swapped in at once, so a repeat call replaces the rows rather than
        // appending duplicates.
        MyApp.getParam = p;
    }

    private static void AddModel(ParamList.Param_List p, String modalID, String startVer, String endVer,
                                 String manualLocking, String restore, String mfg, String netcode,
                                 String cards50, String fwReset, int delayMax, int delayMin,
                                 String ble, String code, String gateway, String netCode,
                                 String card, String nfcPhone) {
        // Each row adds one value to every list, so all lists keep the same length and index i
        // stays one model.
        p.ModalID.add(modalID);
        p.StartVer.add(startVer);
        p.EndVer.add(endVer);
        p.Is_BLE_manual_locking.add(manualLocking);
        p.ar_update_with_restore.add(restore);
        p.manufacturer_code_name.add(mfg);
        p.netcode_schedule.add(netcode);
        p.popup_for_adding_more_than_50_cards.add(cards50);
        p.power_reset_before_fwupg.add(fwReset);
        p.auto_locking_delay_max.add(delayMax);
        p.auto_locking_delay_min.add(delayMin);
        p.IsBLE.add(ble);
        p.IsCode.add(code);
        p.IsGateWay.add(gateway);
        p.IsNetCode.add(netCode);
        p.IsNFC_Card.add(card);
        p.IsNFC_Phone.add(nfcPhone);
        p.IsVariCode.add(netCode);
    }
}
