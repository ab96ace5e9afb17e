/*
 * Turns a nested AL3Map of loops and trigger names into a map of "$S<n>" group rows. inferAGB2
 * walks the map depth-first with flatten, which uses find to reuse one Hook for a repeated loop
 * and trigger and records each hook's child hooks in its kids list. It then renders every hook as
 * "loop.trigger=kids", root first. toPropertiesFormat numbers groups in the sorted order of their
 * keys, and gives a group referenced more than once its own numbered copy.
 */
package com.ellefen.xmlconverter.adapter.edi.al3;

import com.ellefen.xmlconverter.utilities.Str;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class AL3Juggle {

    /**
     * The map alternates levels: the map under a loop name holds trigger names, each mapped to a
     * map keyed by the loop names nested under that trigger. The top level is read under the empty
     * loop name.
     */
    static Map<String, String> inferAGB2(
            AL3Map ms2) {
        //
        //  trigger hooks
        //
        Hook root = new Hook("", "");
        //  build meta hooks, depth-first
        List<Hook> list = new ArrayList<Hook>();
        // The root hook must stay at index 0, because toPropertiesFormat treats the first row as
        // the root and gives leaf triggers directly under it "!1" instead of "?0".
        list.add(root);
        flatten(list, "", ms2, root);
        //  render each hook as loop.trigger=kids
        String[] in = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            // For example, {"": {"A": {"L": {"B": {}}}}} yields the rows ".=.A", ".A=L.B" and
            // "L.B="; a hook without children ends with "=".
            in[i] = list.get(i).toString() + "=";
            if (list.get(i).kids != null) {
                in[i] += list.get(i).kids;
            }
        }
        //  translate to PROPERTIES format
        return toPropertiesFormat(in);
    }

    //  Accumulate all the hooks into a flat list, depth-first
    private static void flatten(
            List<Hook> list,
            String loop,
            AL3Map ms2,
            Hook parent) {
        // ms2 is the parent's map here, so ms holds the triggers of this loop.
        AL3Map ms = ms2.get(loop);
        for (Map.Entry<String, AL3Map> es : ms.entrySet()) {
            // A loop and trigger reached along two paths share one hook, so its children
            // accumulate across both visits.
            Hook hook = find(list, loop, es.getKey());
            AL3Map mg = es.getValue();
            if (hook == null) {
                hook = new Hook(loop, es.getKey());
                list.add(hook);
            }
            if (parent.kids == null) {
                parent.kids = hook.toString();
            } else if (!Str.in(parent.kids, hook.toString(), ',')) {
                parent.kids += ',' + hook.toString();
            }
            // Each key of mg is a nested loop name, and passing mg as the lookup map lets the call
            // fetch that loop's triggers.
            for (Map.Entry<String, AL3Map> eg : mg.entrySet()) {
                flatten(list, eg.getKey(), mg, hook);
            }
        }
    }

    //  Find a trigger hook
    private static Hook find(
            List<Hook> list,
            String loop,
            String trig) {
        for (int i = 0; i < list.size(); i++) {
            Hook hook = list.get(i);
            if (hook.loop.equals(loop) && hook.trig.equals(trig)) {
                return hook;
            }
        }
        return null;
    }

    // input rows are loop.trigger=kids; output rows are $S<number>=...
    // where the numbers follow the alphabetical order of the loops.
    private static Map<String, String> toPropertiesFormat(String[] in) {

        // pre is keyed by loop name and by "loop.trigger" of each hook with children. The first
        // pass gives every key an empty value, so later get calls on a loop never return null.
        Map<String, String> pre = new TreeMap<String, String>();
        //  This is our initial pairing
        for (int i = 0; i < in.length; i++) {
            String loop = in[i].substring(0, in[i].indexOf('.'));
            pre.put(loop, "");
            // The root row is skipped here, so root children are listed under the empty loop key
            // instead.
            if (!in[i].endsWith("=") && !in[i].startsWith(".=")) {
                pre.put(in[i].substring(0, in[i].indexOf('=')), "");
            }
        }
        for (int i = 0; i < in.length; i++) {
            if (!in[i].endsWith("=")) {
                String[] chop = Str.split(in[i].substring(in[i].indexOf(
                        '=') + 1), ',');
                for (int j = 0; j < chop.length; j++) {
                    String kids = pre.get(chop[j]);
                    String loop = chop[j].substring(0, chop[j].indexOf('.'));
                    String right = pre.get(loop);
                    String add;
                    // Null means the child has no children, so its trigger is added to its loop's
                    // list; in the example "L.B" adds "B?0" to "L".
                    if (kids == null) {
                        add = chop[j].substring(chop[j].indexOf('.') + 1)
                                + ((i == 0) ? "!1" : "?0"); 
                        if (right.length() == 0) {
                            right = add;
                        } else if (!Str.in(right, add, ',')) {
                            right += ',' + add;
                        }
                        pre.put(loop, right);
                    } else {
                        add = '$' + chop[j];
                        if (right.length() == 0) {
                            right = add;
                        } else if (!Str.in(right, add, ',')) {
                            right += ',' + add;
                        }
                        pre.put(loop, right);
                        add = chop[j].substring(chop[j].indexOf('.') + 1) + "!1";
                        right = pre.get(chop[j]);
                        if (right.length() == 0) {
                            right = add;
                        } else if (!Str.in(right, add, ',')) {
                            right += ',' + add;
                        }
                        pre.put(chop[j], right);
                    }
                }

                String left = in[i].substring(0, in[i].indexOf('='));
                // A non-root hook also references each child loop as "$loop", so ".A" becomes
                // "A!1,$L".
                if (i > 0) {
                    String right = pre.get(left);
                    for (int j = 0; j < chop.length; j++) {
                        String loop = chop[j].substring(0, chop[j].indexOf('.'));
                        String add = "$" + loop;
                        if (right.length() == 0) {
                            right = add;
                        } else if (!Str.in(right, add, ',')) {
                            right += ',' + add;
                        }
                    }
                    pre.put(left, right);
                }
            }
        }

        Map<Integer, String> new2old = new HashMap<Integer, String>();
        new2old.put(0, "");
        int group = 0;
        // Each "$" reference takes the next group number in key order and becomes $S<n>?0 plus the
        // quoted loop name, with "_" after it for a loop.trigger reference; new2old records which
        // pre key the group reads. In the example "$.A" becomes $S1?0"_" and "$L" becomes
        // $S2?0"L".
        for (Map.Entry<String, String> e : pre.entrySet()) {
            if (e.getValue().indexOf('$') == -1) {
                continue;
            }
            StrBuilder value = new StrBuilder();
            String[] step = Str.split(e.getValue(), ',');
            for (int i = 0; i < step.length; i++) {
                if (value.length() > 0) {
                    value.append(',');
                }
                if (step[i].charAt(0) == '$') {
                    ++group;
                    new2old.put(group, step[i].substring(1));
                    if (step[i].indexOf('.') == -1) {
                        value.append("$S").append(group).append("?0\"")
                        .append(step[i].substring(1)).append('"');
                    } else {
                        value.append("$S").append(group).append("?0\"")
                        .append(step[i].substring(1, step[i].indexOf('.')))
                        .append("_\"");
                    }
                } else {
                    value.append(step[i]);
                }
            }
            pre.put(e.getKey(), value.toString());
        }

        // Group numbers run from 0 without gaps, so the example gives $S0=$S1?0"_",
        // $S1=A!1,$S2?0"L" and $S2=B?0.
        List<String> post = new ArrayList<String>();
        for (group = 0; group < new2old.size(); group++) {
            String old = new2old.get(group);
            String row = ((group == 0) ? "$S" : "$S") + group + '=' + pre.get(old);
            post.add(row);
        }

        //  a group referenced a second time gets its own copy
        Set<String> twice = new HashSet<String>();
        // post.size() is read on every pass, so appended copies are scanned too.
        for (group = 0; group < post.size(); group++) {
            String row = post.get(group);
            if (row.indexOf('$') == -1) {
                continue;
            }
            StrBuilder value = new StrBuilder(row.substring(0, row.indexOf('=') + 1));
            String[] step = Str.split(row.substring(row.indexOf('=') + 1), ',');
            for (int i = 0; i < step.length; i++) {
                if (!value.endsWith('=')) {
                    value.append(',');
                }
                if (step[i].charAt(0) == '$') {
                    // The first identical reference keeps its group; a later one points at a new
                    // row numbered post.size() with the same content, keeping its "?0..." suffix.
                    if (twice.contains(step[i])) {
                        String old = post.get(Integer.parseInt(step[i].substring(2, step[i].indexOf('?'))));
                        String fix = old.substring(0, 2) + post.size();
                        post.add(fix + old.substring(old.indexOf('=')));
                        step[i] = fix + step[i].substring(step[i].indexOf('?'));
                    } else {
                        twice.add(step[i]);
                    }
                }
                value.append(step[i]);
            }
            post.set(group, value.toString());
        }

        Map<String, String> agb = new HashMap<String, String>();
        for (String row : post) {
            int equal = row.indexOf('=');
            agb.put(row.substring(0, equal), row.substring(equal + 1));
        }

        return agb;
    }

    /**
     * One trigger within a loop; its "loop.trigger" text identifies it in kids lists and in pre,
     * and kids stays null until a child is recorded.
     */
    static private class Hook {
        String loop;
        String trig;
        String kids;

        Hook(String l, String t) {
            loop = l;
            trig = t;
            kids = null;
        }

        @Override
        public String toString() {
            return loop + "." + trig;
        }
    }

}
