/*
 * Converts database zones and device sinks into Targets response objects with nested TargetSource
 * entries. Every id is a TargetType prefix joined to a database id, the same format that
 * TargetsService.findTarget parses back. dev2Target layers the device name, status, enabled flag
 * and input sources on top of the base object built by sink2Target. zone2Target lists child zones
 * and member sinks as ids.
 */
package com.dortedex.aam.admin.operationalapi.targets;

import com.dortedex.aam.admin.db.model.sub.AamDev;
import com.dortedex.aam.admin.db.model.sub.AamDevSink;
import com.dortedex.aam.admin.db.model.sub.AamDevSource;
import com.dortedex.aam.admin.db.model.sub.AamZone;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamSinkType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamStatus;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneType;

import java.util.ArrayList;
import java.util.List;

public class TargetsUtil {

    /**
     * Shortcut that always builds a fresh Targets.
     */
    public static Targets dev2Target(AamDev device, AamDevSink sink) {
        return dev2Target(null, device, sink);
    }

    public static Targets dev2Target(Targets target, AamDev device, AamDevSink sink) {
        target = sink2Target(target, sink);
        // A named device replaces the sink name, so all sinks of one device then share that name.
        if (device.getName()!=null)
            target.setNiceName(device.getName());
        // RTP output streams carry no status; sink2Target has already set it to null for them.
        if (sink.getType() != NetspkEAamSinkType.RTP.getCode()) {
            target.setStatus(status2String(extractStatus(device)));
        }
        target.setEnabled(device.getEnable());

        if (device.getDevSources() != null) {
            // Only INPUT sources are exposed, and a null source list leaves the empty list set by
            // sink2Target.
            target.setSources(device.getDevSources().stream().filter(source -> source.getTypeEnum() == NetspkEAamSourceType.INPUT).map(TargetsUtil::devSrc2Target).toList());
        }
        return target;
    }


    public static Targets sink2Target(Targets target, AamDevSink sink) {
        // The nice name ends up as the sink name, or an empty string when the sink has none.
        String nicename = "";
        if (sink.getName()!=null) {
            if (nicename.length()>0)
                nicename+=" - ";
            nicename+=sink.getName();
        }
        if (target==null)
            target = new Targets();
        target.setId(TargetType.DEVICE.getPrefix() + sink.getId());
        target.setNiceName(nicename);
        if (sink.getType() != null && sink.getType() == NetspkEAamSinkType.RTP.getCode()) {
            target.setType("outputStream");
            target.setStatus(null);
        } else {
            target.setType("device");
        }
        // Resets sources so a reused target never keeps earlier entries.
        target.setSources(new ArrayList<>());
        return target;
    }

    private static TargetSource devSrc2Target(AamDevSource source) {
        TargetSource ts = new TargetSource();
        ts.setId(TargetType.DEVICE_SOURCE.getPrefix() + source.getId());
        ts.setName(source.getName());
        return ts;
    }


    /**
     * Starts from the stored device status and upgrades SYNCHRONIZED to STREAMING when any sink
     * has a stat row with a source id. For example, a synchronized device with two sinks, one of
     * them bound to a source, becomes STREAMING and is shown as playing. All other statuses are
     * returned unchanged.
     */
    private static NetspkEAamStatus extractStatus(AamDev aamDev) {
        NetspkEAamStatus result = aamDev.getStatusEnum();
        if (aamDev.getDevSinks() != null) {
            List<AamDevSink> devSinks = aamDev.getDevSinks();
            for (AamDevSink aamDevSink : devSinks) {

                // a synchronized device with a sink bound to a source is reported as streaming
                if (result.equals(NetspkEAamStatus.SYNCHRONIZED) && aamDevSink.getAamDevSinkStat() != null && aamDevSink.getAamDevSinkStat().getSourceid() != null) {
                    result = NetspkEAamStatus.STREAMING;
                }
            }
        }
        return result;
    }

    private static String status2String(NetspkEAamStatus status) {
        String s;
        switch (status) {
            case UNMANAGED:
                s = "unmanaged";
                break;
            case SYNCHRONIZED:
                s = "online";
                break;
            case OFFLINE:
                s = "offline";
                break;
            case STREAMING:
                s = "playing";
                break;
            // Any other status is shown as an error prefix followed by the status's string form.
            default:
                s = "error: " + status;
                break;
        }
        return s;
    }

    public static Targets zone2Target(Targets target, AamZone zone) {
        if (target==null)
            target = new Targets();
        target.setId(TargetType.ZONE.getPrefix()+zone.getId());
        // A physical zone without a name is labelled as covering all zones; every other zone keeps
        // its own name, even when that name is null.
        if (zone.getTypeEnum() == NetspkEAamZoneType.PHYSICAL && zone.getName() == null) {
            target.setNiceName("All zones");
        } else {
            target.setNiceName(zone.getName());
        }
        // Any zone type other than PHYSICAL, including CONTENT, is reported as destination.
        target.setType(zone.getTypeEnum() == NetspkEAamZoneType.PHYSICAL?"physicalZone":"destination");
        if (zone.getAamProp()!=null && zone.getAamProp().getEnable()!=null && zone.getAamProp().getEnable()!=0)
            target.setEnabled(true);
        // Child zone ids come first, then member sink ids with the device prefix, so children
        // mixes both kinds of target.
        List<String> children = new ArrayList<>();
        target.setChildren(children);
        if (zone.getZoneBinds() != null && !zone.getZoneBinds().isEmpty()) {
            List<String> list = zone.getZoneBinds().stream()
                    .map(zbind -> TargetType.ZONE.getPrefix()+zbind.getChildid())
                    .toList();
            children.addAll(list);
        }
        if (zone.getZoneSinks() != null ) {
            List<String> list = zone.getZoneSinks().stream()
                    .map(zbind -> TargetType.DEVICE.getPrefix()+zbind.getSinkid())
                    .toList();
            children.addAll(list);
        }

        return target;

    }

}
