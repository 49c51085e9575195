/*
 * Fills the inherited ChannelPaths registry with OSC address patterns and their default Parameter
 * descriptors. It also turns meter subscription paths into ordered maps of concrete meter
 * addresses. initialize registers each pattern through register, pairing bracketed ranges such as
 * [01..16] with default arrays sized to those ranges. buildFormats resolves a MeterType from a
 * path and hands it to buildMeters, which converts the template arguments to ints and dispatches
 * to one of four builders. Each builder pairs indexPrefix with matchWithPrefix, so each map key is
 * a strip prefix plus a meter suffix and each value is the format Parameter matched for it.
 */
package app.osc;

import java.util.LinkedHashMap;
import java.util.List;

import app.assignments.McaManager;
import app.mixer.ChannelColor;
import app.mixer.ChannelPaths;
import app.mixer.MixerChannel;
import app.mixer.OnOff;
import app.mixer.Parameter;
import app.mixer.TriState;
import app.screen.OrientationController;
import appcore.AppComponents;
import connection.ConnectionStateProvider;

public class OscPathRegistry extends ChannelPaths {

    /**
     * Builds the METERS_5 map of up to 27 entries in this insertion order: sixteen channel pre
     * meters from the block chosen by templateArgs[0], eight pre meters from either a bus group or
     * the DCAs, then three fixed post entries. templateArgs must hold at least two elements. A
     * repeated key overwrites the earlier value but keeps its original position in the
     * LinkedHashMap.
     */
    private LinkedHashMap<String, Parameter> buildChannelMeters(int[] templateArgs) {
        LinkedHashMap<String, Parameter> channelMeters = new LinkedHashMap<>();
        for (int i = 0; i < 16; i++) {
            // Example: templateArgs[0] = 1 gives indices 16 through 31, and 0 gives 0 through 15.
            int channelIndex = (templateArgs[0] * 16) + i;
            String prefix = indexPrefix(channelIndex);
            String path = "/meter/pre";
            channelMeters.put(prefix + path, matchWithPrefix(path, channelIndex, false).getFormat());
        }
        for (int id = 0; id < 8; id++) {
            int channelIndex;
            // A nonzero templateArgs[1] picks a bus group numbered from 1, so a value of 2 starts
            // eight past the backend's first BUS index. Zero selects the eight slots starting at
            // the first DCA index instead.
            if (templateArgs[1] != 0) {
                channelIndex = AppComponents.getInstance().getBackend().firstIndexOf("BUS") + ((templateArgs[1] - 1) * 8) + id;
            } else {
                channelIndex = AppComponents.getInstance().getBackend().firstIndexOf("DCA") + id;
            }
            String prefix = indexPrefix(channelIndex);
            String path = "/meter/pre";
            channelMeters.put(prefix + path, matchWithPrefix(path, channelIndex, false).getFormat());
        }
        String path;
        path = "/meter/post/l/~unused";
        // Indices 70 and 71 do not depend on templateArgs: 70 contributes a left and a right post
        // entry, and 71 a single one.
        String newPrefix = indexPrefix(70);
        channelMeters.put(newPrefix + path, matchWithPrefix(path, 70, false).getFormat());
        newPrefix = indexPrefix(70);
        path = "/meter/post/r/~unused";
        channelMeters.put(newPrefix + path, matchWithPrefix(path, 70, false).getFormat());
        newPrefix = indexPrefix(71);
        path = "/meter/post/~unused";
        channelMeters.put(newPrefix + path, matchWithPrefix(path, 71, false).getFormat());
        return channelMeters;
    }

    /**
     * Builds the four METERS_6 entries for the single index templateArgs[0], in this order: pre,
     * gate, dyn, then post. Only the first template argument is read.
     */
    private LinkedHashMap<String, Parameter> buildGateMeters(int[] templateArgs) {
        LinkedHashMap<String, Parameter> gateMeters = new LinkedHashMap<>();
        String suffix;
        int group = templateArgs[0];
        // Indices above 63 are rejected. Below 48 the gate entry uses the ~unused suffix, and 48
        // through 63 use ~undefined, so 50 yields its prefix plus /meter/gate/~undefined. A
        // negative value falls into the below-48 branch.
        if (group > 63) {
            throw new UnsupportedOperationException("Channel id " + group + " is not supported for given meters type so far!");
        } else if (group < 48) {
            suffix = "/meter/gate/~unused";
        } else {
            suffix = "/meter/gate/~undefined";
        }
        String path = "/meter/pre";
        String prefix = indexPrefix(group);
        gateMeters.put(prefix + path, matchWithPrefix(path, group, false).getFormat());
        prefix = indexPrefix(group);
        path = suffix;
        gateMeters.put(prefix + path, matchWithPrefix(path, group, false).getFormat());
        prefix = indexPrefix(group);
        path = "/meter/dyn/~unused";
        gateMeters.put(prefix + path, matchWithPrefix(path, group, false).getFormat());
        prefix = indexPrefix(group);
        path = "/meter/post";
        gateMeters.put(prefix + path, matchWithPrefix(path, group, false).getFormat());
        return gateMeters;
    }

    /**
     * Converts the raw template list into an int array and dispatches on the meter type. METERS_5
     * and METERS_6 index into the array, so they need a non-null list with enough elements.
     * METERS_1 and METERS_13 ignore it, so a null list leaves templateArgs null without being
     * read.
     */
    private LinkedHashMap<String, Parameter> buildMeters(MeterType meterType, List<Object> t) {
        int[] templateArgs = null;
        if (t != null) {
            templateArgs = new int[t.size()];
            for (int i = 0; i < templateArgs.length; i++) {
                // Each element must already be an Integer, so a value such as the string "3" is
                // rejected here rather than parsed.
                if (!(t.get(i) instanceof Integer)) {
                    throw new IllegalArgumentException(t.get(i) + " must be an integer value in order to parametrize meter subs, but it is not");
                }
                try {
                    templateArgs[i] = (Integer) t.get(i);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException(t.get(i) + " is not a valid integer that can be used to parametrize meter subs");
                }
            }
        }
        // Only these four types produce a map; any other type throws, and the message names the
        // type by its path.
        return switch (meterType) {
            case METERS_1 -> buildStereoMeters();
            case METERS_5 -> buildChannelMeters(templateArgs);
            case METERS_6 -> buildGateMeters(templateArgs);
            case METERS_13 -> buildPreMeters();
            default ->
                    throw new IllegalArgumentException("Given meters type '" + meterType.getPath() + "' is not supported");
        };
    }

    /**
     * Builds 48 pre-meter entries for indices 0 through 47. Like the stereo builder, it passes
     * true to matchWithPrefix, while the channel and gate builders pass false.
     */
    private LinkedHashMap<String, Parameter> buildPreMeters() {
        LinkedHashMap<String, Parameter> preMeters = new LinkedHashMap<>();
        for (int j = 0; j < 48; j++) {
            String prefix = indexPrefix(j);
            String path = "/meter/pre";
            preMeters.put(prefix + path, matchWithPrefix(path, j, true).getFormat());
        }
        return preMeters;
    }

    /**
     * Builds METERS_1 pre-meter entries for indices 0 through 32. An index for which isAuxiliary
     * holds gets a /l key and a /r key, and any other index gets one key with no suffix. postfix
     * carries state between iterations and drives both the step back and the left/right
     * alternation.
     */
    private LinkedHashMap<String, Parameter> buildStereoMeters() {
        LinkedHashMap<String, Parameter> stereoMeters = new LinkedHashMap<>();
        String postfix = "";
        // Trace for an auxiliary index k: iteration k writes /l. The next iteration sees /l, steps
        // i back to k and, since postfix is /l, writes /r. The one after sees /r and moves on to
        // k+1. The break at 33 is skipped while a right side is pending, so a left side at 32
        // still gets its right side before the loop stops.
        for (int i = 0; i < 34; i++) {
            // After a left side the same index is visited again for its right side
            if (postfix.equals("/l")) {
                i--;
            } else if (i == 33) {
                break;
            }
            if (isAuxiliary(i)) {
                if (postfix.equals("/r") || postfix.equals("")) {
                    postfix = "/l";
                } else {
                    postfix = "/r";
                }
            } else {
                postfix = "";
            }
            String prefix = indexPrefix(i);
            String path = "/meter/pre" + postfix;
            stereoMeters.put(prefix + path, matchWithPrefix(path, i, true).getFormat());
        }
        return stereoMeters;
    }

    @Override
    public void initialize(boolean flag) {
        // Arrays named ch*, aux*, fx* and bus* hold one entry per strip, so 16, 1, 4 and 6
        // entries. chLink and busLink are the exceptions, with one entry per linked pair (8 and
        // 3).
        String[] chLabel = {"BD", "SD", "HH", "HT", "MT", "LT", "OH L", "OH R", "Bass", "Git", "Lead Git", "BG Voc", "Piano L", "Piano R", "Voc Female", "Voc Male"};
        int[] chColor = {4, 4, 4, 4, 4, 4, 12, 12, 13, 5, 5, 6, 2, 2, 7, 7};
        int[] chLink = {0, 0, 0, 1, 0, 0, 1, 0};
        int[] chMixOnOffOnRange = {1, 1, 1, 1, 1, 1, 0, 0, 1, 1, 1, 0, 1, 1, 0, 1};
        int[] chMixLevelABRange = {112, 90, 99, 60, 65, 54, 0, 0, 105, 125, 110, 57, 85, 85, 100, 135};
        int[] chMixLevelRange = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        int[] chMixPanABRange = {50, 50, 50, 25, 50, 75, 0, 100, 50, 30, 70, 50, 0, 100, 42, 58};
        int[] chMixPanRange = {50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50};
        String[] auxLabel = {"CD"};
        int[] auxColor = {3};
        int[] auxMixOnOffOnRange = {1};
        int[] auxMixLevelABRange = {77};
        int[] auxMixLevelRange = {0};
        int[] auxMixPanABRange = {50};
        int[] auxMixPanRange = {50};
        String[] fxLabel = {"Vox Rev", "Reverb", "Delay", "Chorus"};
        int[] fxColor = {5, 5, 13, 13};
        int[] fxMixOnOffOnRange = {1, 1, 0, 0};
        int[] fxMixLevelABRange = {40, 0, 59, 67};
        int[] fxMixLevelRange = {0, 0, 0, 0};
        int[] fxMixPanABRange = {50, 50, 40, 46};
        int[] fxMixPanRange = {50, 50, 50, 50};
        String[] busLabel = {"Vox Mon", "Bass Mon", "IEM Keys", "IEM Keys", "Drum Mon", ""};
        int[] busColorRange = {15, 5, 10, 10, 12, 0};
        int[] busLink = {0, 1, 0};
        int[] busOnOffOnRange = {1, 1, 1, 1, 1, 0};
        int[] busMixSendToFaderValueRange = {0, 0, 767, 767, 0, 0};
        // -32768, the smallest signed 16-bit value, is the starting value of every integer pre
        // meter below.
        int[] chPreMeterRange = {-32768, -32768, -32768, -32768, -32768, -32768, -32768, -32768, -32768, -32768, -32768, -32768, -32768, -32768, -32768, -32768};
        int[] auxPreMeterRange = {-32768};
        int[] fxRtnPreMeterRange = {-32768, -32768, -32768, -32768};
        int[] busPreMeterRange = {-32768, -32768, -32768, -32768, -32768, -32768};
        int[] fxPostMeterRange = {-32768, -32768, -32768, -32768};
        int[] mainPreMeterRange = {-32768};
        int[] monitorPreMeterRange = {-32768};
        // Flat buffers filled by the loop below. Levels use six slots per strip (strip * 6 + mix)
        // and pans use three (strip * 3 + mix / 2), so 16 channels need 96 and 48 slots.
        int[] chMixOn = new int[16];
        int[] chMixLevels = new int[96];
        int[] chMixPans = new int[48];
        int[] auxMixOn = new int[1];
        int[] auxMixLevels = new int[6];
        int[] auxMixPans = new int[3];
        int[] fxMixOn = new int[4];
        int[] fxMixLevels = new int[24];
        int[] fxMixPans = new int[12];
        // Only mixes 3 and 4 get the preset levels and pans, the others keep the neutral defaults
        for (int j = 0; j < 6; j++) {
            // Mixes j and j + 1 for even j share one pan slot. For example, channel i = 1 at j = 3
            // writes level index 9 and pan index 4, the same pan index j = 2 wrote, with the same
            // preset value. The on arrays are rewritten with the same value on every j.
            for (int i = 0; i < 16; i++) {
                chMixOn[i] = chMixOnOffOnRange[i];
                if (j == 2 || j == 3) {
                    chMixLevels[(i * 6) + j] = chMixLevelABRange[i];
                    chMixPans[(i * 3) + j / 2] = chMixPanABRange[i];
                } else {
                    chMixLevels[(i * 6) + j] = chMixLevelRange[i];
                    chMixPans[(i * 3) + j / 2] = chMixPanRange[i];
                }
                // The single aux return and the four FX returns reuse the channel loop, guarded by
                // i < 1 and i < 4 so their smaller arrays stay in bounds.
                if (i < 1) {
                    auxMixOn[i] = auxMixOnOffOnRange[i];
                    if (j == 2 || j == 3) {
                        auxMixLevels[(i * 6) + j] = auxMixLevelABRange[i];
                        auxMixPans[(i * 3) + j / 2] = auxMixPanABRange[i];
                    } else {
                        auxMixLevels[(i * 6) + j] = auxMixLevelRange[i];
                        auxMixPans[(i * 3) + j / 2] = auxMixPanRange[i];
                    }
                }
                if (i < 4) {
                    if (j == 2 || j == 3) {
                        fxMixLevels[(i * 6) + j] = fxMixLevelABRange[i];
                        fxMixPans[(i * 3) + j / 2] = fxMixPanABRange[i];
                    } else {
                        fxMixLevels[(i * 6) + j] = fxMixLevelRange[i];
                        fxMixPans[(i * 3) + j / 2] = fxMixPanRange[i];
                    }
                    fxMixOn[i] = fxMixOnOffOnRange[i];
                }
            }
        }

        register("/config/linkcfg/fdrmute", new Parameter(OnOff.class, 1, 1));
        // One name per channel, taken in order from the MixerChannel constants and passed
        // alongside the sixteen entries of chLabel.
        String[] chName = {MixerChannel.Ch01.toString(), MixerChannel.Ch02.toString(), MixerChannel.Ch03.toString(), MixerChannel.Ch04.toString(), MixerChannel.Ch05.toString(), MixerChannel.Ch06.toString(), MixerChannel.Ch07.toString(), MixerChannel.Ch08.toString(), MixerChannel.Ch09.toString(), MixerChannel.Ch10.toString(), MixerChannel.Ch11.toString(), MixerChannel.Ch12.toString(), MixerChannel.Ch13.toString(), MixerChannel.Ch14.toString(), MixerChannel.Ch15.toString(), MixerChannel.Ch16.toString()};
        register("/ch/[01..16]/config/name", new Parameter(12, chName, chLabel));
        register("/ch/[01..16]/config/color", new Parameter(ChannelColor.class, 0, chColor));
        // Each link path takes one element of chLink, so pairs 7-8 and 13-14 get 1 and the other
        // six pairs get 0.
        register("/config/chlink/1-2", new Parameter(OnOff.class, 0, chLink[0]));
        register("/config/chlink/3-4", new Parameter(OnOff.class, 0, chLink[1]));
        register("/config/chlink/5-6", new Parameter(OnOff.class, 0, chLink[2]));
        register("/config/chlink/7-8", new Parameter(OnOff.class, 0, chLink[3]));
        register("/config/chlink/9-10", new Parameter(OnOff.class, 0, chLink[4]));
        register("/config/chlink/11-12", new Parameter(OnOff.class, 0, chLink[5]));
        register("/config/chlink/13-14", new Parameter(OnOff.class, 0, chLink[6]));
        register("/config/chlink/15-16", new Parameter(OnOff.class, 0, chLink[7]));
        int[] dcaStateRange = {0, 0, 0, 0};
        register("/dca/[1..4]/on", new Parameter(OnOff.class, 0, dcaStateRange));
        int[] muteGroupStateRange = {0, 0, 0, 0};
        register("/config/mute/[1..4]", new Parameter(OnOff.class, 0, muteGroupStateRange));
        register("/-prefs/hardmute", new Parameter(OnOff.class, 0, 0));
        register("/-prefs/dcamute", new Parameter(OnOff.class, 0, 0));
        register("/ch/[01..16]/mix/on", new Parameter(TriState.class, 1, chMixOn));
        register("/ch/[01..16]/grp/dca", new Parameter(0, 15, 0, new int[]{0}));
        register("/ch/[01..16]/grp/mute", new Parameter(0, 15, 0, new int[]{0}));
        // Levels pass the 96-slot array for 16 channels times six mixes. Pans pass the 48-slot
        // array for the odd mixes 01, 03 and 05, which matches the mix / 2 slot layout built
        // above.
        register("/ch/[01..16]/mix/[01..06]/level", new Parameter(161, 0, chMixLevels));
        register("/ch/[01..16]/mix/[01.odd.05]/pan", new Parameter(0, 100, 101, app.mixer.Parameter.Unit.NONE, 50, chMixPans));

        String[] auxName = {MixerChannel.Aux.toString()};
        register("/rtn/aux/config/name", new Parameter(12, auxName, auxLabel));
        register("/rtn/aux/config/color", new Parameter(ChannelColor.class, 1, auxColor));
        register("/rtn/aux/mix/on", new Parameter(TriState.class, 1, auxMixOn));
        register("/rtn/aux/grp/dca", new Parameter(0, 15, 0, new int[]{0}));
        register("/rtn/aux/grp/mute", new Parameter(0, 15, 0, new int[]{0}));
        register("/rtn/aux/mix/[01..06]/level", new Parameter(161, 0, auxMixLevels));
        register("/rtn/aux/mix/[01.odd.05]/pan", new Parameter(0, 100, 101, app.mixer.Parameter.Unit.NONE, 50, auxMixPans));

        String[] fxRtnLabel = {MixerChannel.Fx1.toString(), MixerChannel.Fx2.toString(), MixerChannel.Fx3.toString(), MixerChannel.Fx4.toString()};
        register("/rtn/[1..4]/config/name", new Parameter(12, fxRtnLabel, fxLabel));
        register("/rtn/[1..4]/config/color", new Parameter(ChannelColor.class, 2, fxColor));
        register("/rtn/[1..4]/mix/on", new Parameter(TriState.class, 1, fxMixOn));
        register("/rtn/[1..4]/grp/dca", new Parameter(0, 15, 0, new int[]{0}));
        register("/rtn/[1..4]/grp/mute", new Parameter(0, 15, 0, new int[]{0}));
        register("/rtn/[1..4]/mix/[01..06]/level", new Parameter(161, 0, fxMixLevels));
        register("/rtn/[1..4]/mix/[01.odd.05]/pan", new Parameter(0, 100, 101, app.mixer.Parameter.Unit.NONE, 50, fxMixPans));

        String[] busName = {MixerChannel.Bus1.toString(), MixerChannel.Bus2.toString(), MixerChannel.Bus3.toString(), MixerChannel.Bus4.toString(), MixerChannel.Bus5.toString(), MixerChannel.Bus6.toString()};
        int[] busColorRtnRange = {3, 3, 3, 3, 3, 3};
        int[] busFaderRange = {0, 0, 0, 0, 0, 0};
        register("/bus/[1..6]/config/name", new Parameter(12, busName, busLabel));
        // Buses take two six-entry color arrays, unlike the other strips, which pass a single int
        // before their color array.
        register("/bus/[1..6]/config/color", new Parameter(ChannelColor.class, busColorRtnRange, busColorRange));
        register("/bus/[1..6]/mix/on", new Parameter(TriState.class, 1, busOnOffOnRange));
        register("/bus/[1..6]/grp/dca", new Parameter(0, 15, 0, new int[]{0}));
        register("/bus/[1..6]/grp/mute", new Parameter(0, 15, 0, new int[]{0}));
        // Both fader arrays hold six entries; the second holds 767 for buses 3 and 4 and 0 for the
        // rest.
        register("/bus/[1..6]/mix/fader", new Parameter(1024, busFaderRange, busMixSendToFaderValueRange));

        register("/config/buslink/1-2", new Parameter(OnOff.class, 0, busLink[0]));
        register("/config/buslink/3-4", new Parameter(OnOff.class, 0, busLink[1]));
        register("/config/buslink/5-6", new Parameter(OnOff.class, 0, busLink[2]));

        // Integer log meters get one -32768 entry per strip in each array. The left and right
        // paths of the aux return, FX returns, main and monitor reuse the same array for both
        // sides.
        Parameter.ValueType type = Parameter.ValueType.INT_METER_LOG;
        register("/ch/[01..16]/meter/pre", new Parameter(type, -32768, chPreMeterRange));
        register("/rtn/aux/meter/pre/l", new Parameter(type, -32768, auxPreMeterRange));
        register("/rtn/aux/meter/pre/r", new Parameter(type, -32768, auxPreMeterRange));
        register("/rtn/[1..4]/meter/pre/l", new Parameter(type, -32768, fxRtnPreMeterRange));
        register("/rtn/[1..4]/meter/pre/r", new Parameter(type, -32768, fxRtnPreMeterRange));
        register("/bus/[1..6]/meter/pre", new Parameter(type, -32768, busPreMeterRange));
        register("/fxsend/[1..4]/meter/pre", new Parameter(type, -32768, fxPostMeterRange));
        register("/lr/meter/pre/l", new Parameter(type, -32768, mainPreMeterRange));
        register("/lr/meter/pre/r", new Parameter(type, -32768, mainPreMeterRange));
        register("/monitor/meter/pre/l", new Parameter(type, -32768, monitorPreMeterRange));
        register("/monitor/meter/pre/r", new Parameter(type, -32768, monitorPreMeterRange));

        // Float log meters start at 0.0 for the post paths and 1.0 for the gate, dyn, ~unused and
        // ~undefined paths. These gate, dyn and post suffixes are the same ones buildChannelMeters
        // and buildGateMeters append to their prefixes.
        Parameter.ValueType valueType = Parameter.ValueType.FLOAT_METER_LOG;
        register("/fxsend/[1..4]/meter/post/", new Parameter(valueType, 0.0f, 0.0f));
        register("/ch/[01..32]/meter/gate/~unused", new Parameter(valueType, 1.0f, 1.0f));
        register("/rtn/aux/meter/gate/~unused", new Parameter(valueType, 1.0f, 1.0f));
        register("/rtn/[1..4]/meter/gate/~unused", new Parameter(valueType, 1.0f, 1.0f));
        register("/bus/[1..6]/meter/gate/~undefined", new Parameter(valueType, 1.0f, 1.0f));
        register("/config/link/~unused", new Parameter(OnOff.class, 0, 0));
        register("/lr/meter/post/l/~unused", new Parameter(valueType, 1.0f, 1.0f));
        register("/lr/meter/post/r/~unused", new Parameter(valueType, 1.0f, 1.0f));
        register("/ch/[01..16]/meter/dyn/~unused", new Parameter(valueType, 1.0f, 1.0f));
        register("/rtn/aux/meter/dyn/~unused", new Parameter(valueType, 1.0f, 1.0f));
        register("/rtn/[1..4]/meter/dyn/~unused", new Parameter(valueType, 1.0f, 1.0f));
        register("/bus/[1..6]/meter/dyn/~unused", new Parameter(valueType, 1.0f, 1.0f));
        register("/ch/[01..16]/meter/post", new Parameter(valueType, 0.0f, 0.0f));
        register("/rtn/aux/meter/post", new Parameter(valueType, 0.0f, 0.0f));
        register("/rtn/[1..4]/meter/post", new Parameter(valueType, 0.0f, 0.0f));
        // The MCA, connection and orientation entries each pass an enum class together with
        // McaManager, ConnectionStateProvider or OrientationController.
        register("/ch/[01..16]/mcaass", new Parameter(McaManager.McaId.class, 0, 0, McaManager.class));
        register("/rtn/aux/mcaass", new Parameter(McaManager.McaId.class, 0, 0, McaManager.class));
        register("/rtn/[1..4]/mcaass", new Parameter(McaManager.McaId.class, 0, 0, McaManager.class));
        register("/mca/[01..04]/mode", new Parameter(McaManager.GroupState.class, 0, 0, McaManager.class));
        register("/mca/[01..04]/reset", new Parameter());
        register("/mca/[01..04]/recalculate", new Parameter());
        register("/mca/asstablestate", new Parameter(McaManager.McaId.class, 0, 0, McaManager.class));
        register("/app/connection", new Parameter(connection.ConnectionStateProvider.ConnectionState.class, 0, 0, ConnectionStateProvider.class));
        register("/app/orientationlock", new Parameter(app.screen.OrientationController.OrientationModes.class, 0, 0, OrientationController.class));
    }


    /**
     * Resolves the meter type from the subscription path and calls fillValues on the template
     * list, then builds from that same list. buildMeters therefore sees the list as it stands
     * after fillValues returns. A type with no builder throws from buildMeters rather than
     * yielding a map.
     */
    @Override
    public LinkedHashMap<String, Parameter> buildFormats(String path, List<Object> templateArgs) {
        MeterType meterType = MeterType.fromPath(path);
        meterType.fillValues(templateArgs);
        return buildMeters(meterType, templateArgs);
    }
}
