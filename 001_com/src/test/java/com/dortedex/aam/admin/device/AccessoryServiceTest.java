/*
 * Calls the AccessoryService bean directly against the database. The host device is set up as
 * discovered and assigned through DeviceTestBase, and the accessory rows are inserted by SQL. One
 * test walks a single accessory through list, get, update, identify and delete; the other checks
 * filtering by accessory type.
 */
package com.dortedex.aam.admin.device;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.dortedex.aam.admin.api.json.AccessoryJson;
import com.dortedex.aam.admin.apiweb.v1.controller.accessories.AccessoryUpdateData;
import com.dortedex.aam.admin.service.AccessoryService;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamAccessoryType;

import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Accessories: public calls on the AccessoryService bean, no route. The engine reports an
 * accessory of a device (aam_dev_accessory).
 */
class AccessoryServiceTest extends DeviceTestBase {

    @Autowired
    private AccessoryService accessoryService;

    @Test
    void accessoriesAreListedUpdatedIdentifiedAndDeleted() {
        String mac = newMac();
        discover(mac, "10.0.2.5");
        String name = "Button " + UUID.randomUUID();
        assign(mac, name + " host");
        // The subselect ties the accessory to the host's aam_dev row through its MAC (stringid).
        int accessoryId = jdbc.queryForObject("insert into aam_dev_accessory (devid, endpointid, type, name) "
                + "values ((select id from aam_dev where stringid = ?), 1, 1, ?) returning id", Integer.class, mac, name);

        // An empty type array still returns this accessory, so no type filter is applied.
        assertThat(accessoryService.getAccessories(new NetspkEAamAccessoryType[0]))
                .extracting(AccessoryJson::getId).contains(accessoryId);
        AccessoryJson accessory = accessoryService.getOne(accessoryId);
        assertThat(accessory.getName()).isEqualTo(name);
        assertThat(accessory.getAccessoryHostDevice().getMac()).isEqualTo(mac);
        // The host IP comes from the discovery row, since the aam_dev insert has no address
        // column.
        assertThat(accessory.getAccessoryHostDevice().getIpAddress()).isEqualTo("10.0.2.5");

        AccessoryUpdateData update = new AccessoryUpdateData();
        update.setName(name + " renamed");
        // enabled=false must land in the enable column, checked below by SQL.
        update.setEnabled(false);
        AccessoryJson updated = accessoryService.update(accessoryId, update);
        assertThat(updated.getName()).isEqualTo(name + " renamed");
        assertThat(jdbc.queryForObject("select enable from aam_dev_accessory where id = ?", Boolean.class, accessoryId))
                .isFalse();

        // identify: a fire-and-forget command for the engine, 5 s by default
        accessoryService.identifyAccessory(accessoryId, null);
        // int1 holds the accessory id; the newest command-2 row is taken, because earlier runs may
        // have left rows for other ids. int2 carries the duration chosen when null is passed.
        Map<String, Object> command = jdbc.queryForMap("select command, state, remove, int2 from aam_maintenance "
                + "where int1 = ? and command = 2 order by id desc limit 1", accessoryId);
        assertThat(command).containsEntry("state", 2).containsEntry("remove", true).containsEntry("int2", 5);

        accessoryService.delete(accessoryId);
        // After the delete, getOne throws, and the error code in the response is 404.
        assertThatThrownBy(() -> accessoryService.getOne(accessoryId)).isInstanceOf(AxisErrorException.class)
                .extracting(e -> ((AxisErrorException) e).getAxisErrorResponse().getError().getCode()).isEqualTo(404);
    }

    @Test
    void sipMicAccessoriesAreListedByTheirType() {
        String mac = newMac();
        assign(mac, "SIP MIC host " + UUID.randomUUID());
        // The row has endpointid -1 and no name, unlike the first test.
        int sipMic = jdbc.queryForObject("insert into aam_dev_accessory (devid, endpointid, type) "
                + "values ((select id from aam_dev where stringid = ?), -1, 2) returning id", Integer.class, mac);

        // Every returned accessory must be SIP_MIC, and the row just inserted must be among them.
        assertThat(accessoryService.getAccessories(new NetspkEAamAccessoryType[] {NetspkEAamAccessoryType.SIP_MIC}))
                .allMatch(a -> a.getType() == NetspkEAamAccessoryType.SIP_MIC)
                .extracting(AccessoryJson::getId).contains(sipMic);
    }
}
