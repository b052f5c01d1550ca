/*
 * Measures the children of a container widget held in both a and d. c() rebuilds the run list e
 * from d's children, then fills the group list h by walking outward from a's two runs through e()
 * and a(). d(root, direction) reads h and returns the largest size any group of that direction
 * needs. b(layout) sets each child's sizing behaviours and measures those it can size at once; g()
 * then measures the rest once a dimension is known. Both measure through f(), which needs the
 * measurer field f set first, since the constructor leaves it null.
 */
package s;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.ArrayList;
import java.util.HashSet;

public final class e_2 {
    /**
     * Starts true; c() sets it false after rebuilding runs and groups.
     */
    public boolean b = true;
    public boolean c = true;
    public ArrayList<p_2> e = new ArrayList<>();
    /**
     * Null after construction. f() casts it to ConstraintLayout.b_2, so it must hold such an
     * object before any measuring.
     */
    public b_2.b_3 f;
    /**
     * One object shared by every f() call. Each result is copied onto the widget before the next
     * call overwrites it.
     */
    public b_2.a_2 g;
    /**
     * Filled by c() and read by d(), so d() sees no groups and returns 0 until c() has run.
     */
    public ArrayList<m_2> h;
    /**
     * The constructor sets a and d to the same container. c() reads d's children but starts
     * grouping from a's runs.
     */
    public r.e_2 a;
    public r.e_2 d;

    // Adds the run owning the anchor, and everything connected to it, to one group.
    public final void a(f_2 anchor, int orientation, int direction, f_2 other, ArrayList<m_2> groups, m_2 group) {
        // A run is reached through anchor.d, and its field c records the group it joined. A run
        // already grouped ends the walk, so cycles among connections cannot recurse forever.
        p_2 node = anchor.d;
        // The container's own two runs never join a group, so walks do not pass through them.
        if (node.c != null || node == a.d_3 || node == a.e) {
            return;
        }
        // A null group means this call starts a walk. A new group is created around this run, and
        // recursive calls pass it down so every run reached joins it.
        if (group == null) {
            group = new m_2(node);
            groups.add(group);
        }
        // Setting c before recursing is what stops a later call from entering this run again.
        node.c = group;
        group.b.add(node);
        // Only f_2 entries of the start and end k lists are followed; entries of other types are
        // skipped here.
        for (d inner : (ArrayList<d>) node.h.k) {
            if (inner instanceof f_2) {
                a((f_2) inner, orientation, 0, other, groups, group);
            }
        }
        for (d inner : (ArrayList<d>) node.i.k) {
            if (inner instanceof f_2) {
                a((f_2) inner, orientation, 1, other, groups, group);
            }
        }
        // The third list k is followed only for orientation 1 and only when the run is an n_2.
        if (orientation == 1 && node instanceof n_2) {
            for (d inner : (ArrayList<d>) ((n_2) node).k.k) {
                if (inner instanceof f_2) {
                    a((f_2) inner, orientation, 2, other, groups, group);
                }
            }
        }
        // The l lists are followed after the k lists, and each of their entries is taken as an
        // f_2.
        for (f_2 inner : (ArrayList<f_2>) node.h.l) {
            a(inner, orientation, 0, other, groups, group);
        }
        for (f_2 inner : (ArrayList<f_2>) node.i.l) {
            a(inner, orientation, 1, other, groups, group);
        }
        if (orientation == 1 && node instanceof n_2) {
            for (f_2 inner : (ArrayList<f_2>) ((n_2) node).k.l) {
                a(inner, orientation, 2, other, groups, group);
            }
        }
    }

    // Sets up the dimension behaviours of the children and measures those that can be measured directly.
    public final void b(r.e_2 layout) {
        // A continue in the size cases below skips both measuring and the flag a at the end of the
        // body, which leaves the widget for g().
        for (r.d widget : layout.r0) {
            int[] behaviours = widget.U;
            int horizontalBehaviour = behaviours[0];
            int verticalBehaviour = behaviours[1];
            // Children whose i0 is 8 get no sizing but are still flagged at the end of the body.
            if (widget.i0 != 8) {
                float hBias = widget.w;
                // Behaviour 3 with a bias w below 1 switches r_3 to 2; the vertical side does the
                // same with z and s_3.
                if (hBias < 1.0F && horizontalBehaviour == 3) {
                    widget.r_3 = 2;
                }
                float vBias = widget.z;
                if (vBias < 1.0F && verticalBehaviour == 3) {
                    widget.s_3 = 2;
                }
                // A positive Y sets default 3 on the side with behaviour 3 when the other side has
                // behaviour 1 or 2. When both sides are 3, each default that is still 0 becomes 3.
                if (widget.Y > 0.0F) {
                    if (horizontalBehaviour == 3 && (verticalBehaviour == 2 || verticalBehaviour == 1)) {
                        widget.r_3 = 3;
                    } else if (verticalBehaviour == 3 && (horizontalBehaviour == 2 || horizontalBehaviour == 1)) {
                        widget.s_3 = 3;
                    } else if (horizontalBehaviour == 3 && verticalBehaviour == 3) {
                        if (widget.r_3 == 0) {
                            widget.r_3 = 3;
                        }
                        if (widget.s_3 == 0) {
                            widget.s_3 = 3;
                        }
                    }
                }
                // Behaviour 3 with default 1 falls back to 2 when either horizontal anchor, J or
                // L, has no f. The vertical check uses K and M.
                if (horizontalBehaviour == 3 && widget.r_3 == 1 && (widget.J.f == null || widget.L.f == null)) {
                    horizontalBehaviour = 2;
                }
                if (verticalBehaviour == 3 && widget.s_3 == 1 && (widget.K.f == null || widget.M.f == null)) {
                    verticalBehaviour = 2;
                }
                p_2 horizontalRun = widget.d_3;
                // The adjusted behaviours and defaults are stored in both runs before any sizing,
                // so the runs see the final values.
                horizontalRun.d = horizontalBehaviour;
                int hDefault = widget.r_3;
                horizontalRun.a = hDefault;
                p_2 verticalRun = widget.e;
                verticalRun.d = verticalBehaviour;
                int vDefault = widget.s_3;
                verticalRun.a = vDefault;
                int height;
                int width;
                sizes: {
                    // When both behaviours are 1, 2 or 4, the else branch sizes the widget
                    // directly. Otherwise the case analysis below runs.
                    if (horizontalBehaviour != 4 && horizontalBehaviour != 1 && horizontalBehaviour != 2 || verticalBehaviour != 4 && verticalBehaviour != 1 && verticalBehaviour != 2) {
                        if (horizontalBehaviour == 3 && (verticalBehaviour == 2 || verticalBehaviour == 1)) {
                            if (hDefault == 3) {
                                // Behaviour 2 on the other side is measured first so k() is
                                // current. Example: k() of 100 and Y of 1.5 give a width of
                                // (int)(150 + 0.5) = 150.
                                if (verticalBehaviour == 2) {
                                    f(widget, 2, 0, 2, 0);
                                }
                                height = widget.k();
                                width = (int) (height * widget.Y + 0.5F);
                                verticalBehaviour = 1;
                                horizontalBehaviour = 1;
                                break sizes;
                            }
                            if (hDefault == 1) {
                                // Measures with horizontal behaviour 2 and keeps r() in d_3.e.m,
                                // leaving the widget unflagged for g().
                                f(widget, 2, 0, verticalBehaviour, 0);
                                widget.d_3.e.m = widget.r();
                                continue;
                            }
                            if (hDefault != 2) {
                                r.c_2[] anchors = widget.R;
                                // With default 0 and a missing horizontal anchor, the widget is
                                // measured with behaviour 2 and sizes of 0.
                                if (anchors[0].f == null || anchors[1].f == null) {
                                    horizontalBehaviour = 2;
                                    width = 0;
                                    height = 0;
                                    break sizes;
                                }
                            } else {
                                int[] dims = layout.U;
                                // The width is a share of the layout only when the layout's U[0]
                                // is 1 or 4. Example: w of 0.25 and layout r() of 800 give
                                // (int)(200 + 0.5) = 200.
                                if (dims[0] == 1 || dims[0] == 4) {
                                    width = (int) (hBias * layout.r() + 0.5F);
                                    height = widget.k();
                                    horizontalBehaviour = 1;
                                    break sizes;
                                }
                            }
                        }
                        if (verticalBehaviour == 3 && (horizontalBehaviour == 2 || horizontalBehaviour == 1)) {
                            if (vDefault == 3) {
                                if (horizontalBehaviour == 2) {
                                    f(widget, 2, 0, 2, 0);
                                }
                                width = widget.r();
                                float ratio = widget.Y;
                                // Z of -1 inverts the ratio. Example: r() of 200 and Y of 2 give
                                // 0.5, so the height is 100.
                                if (widget.Z == -1) {
                                    ratio = 1.0F / ratio;
                                }
                                height = (int) (width * ratio + 0.5F);
                                verticalBehaviour = 1;
                                horizontalBehaviour = 1;
                                break sizes;
                            }
                            if (vDefault == 1) {
                                f(widget, horizontalBehaviour, 0, 2, 0);
                                widget.e.e.m = widget.k();
                                continue;
                            }
                            if (vDefault == 2) {
                                int[] dims = layout.U;
                                if (dims[1] == 1 || dims[1] == 4) {
                                    width = widget.r();
                                    height = (int) (vBias * layout.k() + 0.5F);
                                    verticalBehaviour = 1;
                                    break sizes;
                                }
                            } else {
                                r.c_2[] anchors = widget.R;
                                if (anchors[2].f == null || anchors[3].f == null) {
                                    verticalBehaviour = 2;
                                    width = 0;
                                    height = 0;
                                    break sizes;
                                }
                            }
                        }
                        // A widget reaching this point without behaviour 3 on both sides stays
                        // unmeasured for now.
                        if (horizontalBehaviour != 3 || verticalBehaviour != 3) {
                            continue;
                        }
                        // Both sides are measured with behaviour 2 and both results kept in the m
                        // fields, deferring the widget to g().
                        if (hDefault == 1 || vDefault == 1) {
                            f(widget, 2, 0, 2, 0);
                            widget.d_3.e.m = widget.r();
                            widget.e.e.m = widget.k();
                            continue;
                        }
                        if (vDefault != 2 || hDefault != 2) {
                            continue;
                        }
                        int[] dims = layout.U;
                        if (dims[0] != 1 || dims[1] != 1) {
                            continue;
                        }
                        // This is reached only with both defaults 2 and both layout U entries 1.
                        // Example: w of 0.5, z of 0.25 and a 600 by 400 layout give 300 by 100.
                        width = (int) (hBias * layout.r() + 0.5F);
                        height = (int) (vBias * layout.k() + 0.5F);
                        verticalBehaviour = 1;
                        horizontalBehaviour = 1;
                    } else {
                        width = widget.r();
                        if (horizontalBehaviour == 4) {
                            // Behaviour 4 takes the layout size minus both margins. Example:
                            // layout r() of 720 and margins of 16 each give 688.
                            width = layout.r() - widget.J.g - widget.L.g;
                            horizontalBehaviour = 1;
                        }
                        height = widget.k();
                        if (verticalBehaviour == 4) {
                            height = layout.k() - widget.K.g - widget.M.g;
                            verticalBehaviour = 1;
                        }
                    }
                }
                f(widget, horizontalBehaviour, width, verticalBehaviour, height);
                // After measuring, the new r() and k() are handed to d() on each run's e node.
                widget.d_3.e.d(widget.r());
                widget.e.e.d(widget.k());
            }
            widget.a = true;
        }
    }

    // Rebuilds the runs of all widgets and regroups them.
    public final void c() {
        // Runs are all created first, then all reset by f(), then d() is called on each. The
        // groups are built only once every run exists.
        ArrayList<p_2> runs = e;
        runs.clear();
        d.d_3.f();
        d.e.f();
        runs.add(d.d_3);
        runs.add(d.e);
        HashSet<p_2> chainRuns = null;
        for (r.d widget : d.r0) {
            p_2 run;
            // r.f_2 children get a j_2 run only; their own d_3 and e runs are not added.
            if (widget instanceof r.f_2) {
                run = new j_2(widget);
            } else {
                // y() true puts a c_2 run of orientation 0, cached in widget.b, in place of d_3;
                // z() does the same with orientation 1 in widget.c in place of e.
                if (widget.y()) {
                    if (widget.b == null) {
                        widget.b = new c_2(widget, 0);
                    }
                    if (chainRuns == null) {
                        // The set holds each chain run object once, and these runs are appended
                        // after all the others.
                        chainRuns = new HashSet<>();
                    }
                    chainRuns.add(widget.b);
                } else {
                    runs.add(widget.d_3);
                }
                if (widget.z()) {
                    if (widget.c == null) {
                        widget.c = new c_2(widget, 1);
                    }
                    if (chainRuns == null) {
                        chainRuns = new HashSet<>();
                    }
                    chainRuns.add(widget.c);
                } else {
                    runs.add(widget.e);
                }
                if (!(widget instanceof r.h_2)) {
                    continue;
                }
                // r.h_2 children get a k_2 run in addition to their own runs.
                run = new k_2(widget);
            }
            runs.add(run);
        }
        if (chainRuns != null) {
            runs.addAll(chainRuns);
        }
        for (p_2 run : runs) {
            run.f();
        }
        for (p_2 run : runs) {
            // Runs whose b is the container d are reset but skip d().
            if (run.b == d) {
                continue;
            }
            run.d();
        }
        // Groups are rebuilt from scratch, horizontal from a.d_3 with orientation 0, then vertical
        // from a.e with orientation 1.
        h.clear();
        e(a.d_3, 0, h);
        e(a.e, 1, h);
        b = false;
    }

    // Returns the largest size needed by the groups of the given orientation.
    public final int d(r.e_2 root, int direction) {
        // Each group's size is computed on its own and the largest is returned as an int.
        // groupSize is reset each time, so groups of another direction count as 0.
        int count = this.h.size();
        long size = 0L;
        long groupSize = 0L;
        int index = 0;
        while (index < count) {
            m_2 group = this.h.get(index);
            p_2 firstRun = group.a;
            // A group is matched through its first run a: a c_2 run by its f, otherwise an l_2 for
            // direction 0 or an n_2 for any other direction.
            if (firstRun instanceof c_2 ? ((c_2) firstRun).f == direction
                    : direction == 0 ? firstRun instanceof l_2 : firstRun instanceof n_2) {
                // hasStart and hasEnd tell whether the first run's l lists hold the root run's
                // start or end anchor.
                f_2 start = (direction == 0 ? root.d_3 : root.e).h;
                f_2 end = (direction == 0 ? root.d_3 : root.e).i;
                boolean hasStart = firstRun.h.l.contains(start);
                boolean hasEnd = group.a.i.l.contains(end);
                long runSize = group.a.j();
                if (hasStart && hasEnd) {
                    // Connected to both ends, the group is spread around the run by the widget's
                    // bias.
                    long maxStart = group.b(group.a.h, 0L);
                    long maxEnd = group.a(group.a.i, 0L);
                    long startPosition = maxStart - runSize;
                    p_2 run = group.a;
                    int endMargin = run.i.f;
                    // The end margin i.f is added only when startPosition >= -endMargin.
                    if (startPosition >= -endMargin) {
                        startPosition += (long) endMargin;
                    }
                    long startMargin = run.h.f;
                    long endPosition = -maxEnd - runSize - startMargin;
                    if (endPosition >= startMargin) {
                        endPosition -= startMargin;
                    }
                    r.d widget = run.b;
                    float bias;
                    if (direction == 0) {
                        bias = widget.f0;
                    } else if (direction == 1) {
                        bias = widget.g0;
                    } else {
                        bias = -1.0F;
                    }
                    // Example: startPosition 100, endPosition 100 and bias 0.5 give dimension 400,
                    // startOffset 200 and total 200 + runSize + 200. A bias of 0 or below gives
                    // dimension 0, so total is runSize.
                    float dimension = bias > 0.0F ? (long) (startPosition / (1.0F - bias) + endPosition / bias) : 0L;
                    long startOffset = (long) (dimension * bias + 0.5F);
                    long total = startOffset + runSize + (long) ((1.0F - bias) * dimension + 0.5F);
                    p_2 first = group.a;
                    // Adds the first run's start offset h.f and subtracts its end offset i.f.
                    groupSize = first.h.f + total - first.i.f;
                } else {
                    p_2 run = group.a;
                    // Start only gives the larger of group.b(start, h.f) and h.f + runSize.
                    // Example: 300 against 10 + 200 gives 300.
                    if (hasStart) {
                        f_2 runStart = run.h;
                        long maxStart = group.b(runStart, runStart.f);
                        long withSize = group.a.h.f + runSize;
                        groupSize = Math.max(maxStart, withSize);
                    } else if (!hasEnd) {
                        // Neither end gives j() + h.f - i.f.
                        long startMargin = run.h.f;
                        groupSize = run.j() + startMargin - group.a.i.f;
                    } else {
                        // End only gives the larger of -group.a(end, i.f) and runSize - i.f.
                        f_2 runEnd = run.i;
                        long maxEnd = group.a(runEnd, runEnd.f);
                        long withSize = -group.a.i.f + runSize;
                        groupSize = Math.max(-maxEnd, withSize);
                    }
                }
            }
            size = Math.max(size, groupSize);
            index++;
            groupSize = 0L;
        }
        return (int) size;
    }

    // Measures the widget through the layout's measurer and applies the result.
    public final void f(r.d widget, int horizontalBehaviour, int horizontalDimension, int verticalBehaviour, int verticalDimension) {
        b_2.a_2 measure = g;
        // Behaviours go in a and b and dimensions in c and d of the shared g before the measurer
        // call.
        measure.a = horizontalBehaviour;
        measure.b = verticalBehaviour;
        measure.c = horizontalDimension;
        measure.d = verticalDimension;
        ((ConstraintLayout.b_2) f).b(widget, measure);
        // Fields e, f, h and g of g are copied onto the widget through Q, L, E and I.
        widget.Q(g.e);
        widget.L(g.f);
        b_2.a_2 result = g;
        widget.E = result.h;
        widget.I(result.g);
    }

    // Measures widgets whose size becomes known once the other dimension is resolved.
    public final void g() {
        // Only children not yet flagged in b() or an earlier call are handled.
        for (r.d widget : a.r0) {
            if (widget.a) {
                continue;
            }
            int horizontal = widget.U[0];
            int vertical = widget.U[1];
            int hDefault = widget.r_3;
            int vDefault = widget.s_3;
            // A side is treated as wrapping for behaviour 2, or for behaviour 3 with default 1.
            boolean horizontalWrap = horizontal == 2 || horizontal == 3 && hDefault == 1;
            boolean verticalWrap = vertical == 2 || vertical == 3 && vDefault == 1;
            f_2 hDim = widget.d_3.e;
            boolean hDone = hDim.j;
            f_2 vDim = widget.e.e;
            boolean vDone = vDim.j;
            // When both e nodes have j set, the widget is measured with behaviour 1 and their g
            // values.
            if (hDone && vDone) {
                f(widget, 1, hDim.g, 1, vDim.g);
                widget.a = true;
            } else if (hDone && verticalWrap) {
                // Only vertical behaviour 3 keeps k() in m and leaves the widget unflagged; any
                // other behaviour passes k() to d() and flags it.
                f(widget, 1, hDim.g, 2, vDim.g);
                g_2 verticalDimension = widget.e.e;
                int height = widget.k();
                if (vertical != 3) {
                    verticalDimension.d(height);
                    widget.a = true;
                } else {
                    verticalDimension.m = height;
                }
            } else if (vDone && horizontalWrap) {
                // Mirrors the branch above with horizontal behaviour, r() and the d_3 run.
                f(widget, 2, hDim.g, 1, vDim.g);
                g_2 horizontalDimension = widget.d_3.e;
                int width = widget.r();
                if (horizontal != 3) {
                    horizontalDimension.d(width);
                    widget.a = true;
                } else {
                    horizontalDimension.m = width;
                }
            }
            if (widget.a) {
                // Once flagged, the vertical run's l node, when present, is given c0 through d().
                g_2 baseline = widget.e.l;
                if (baseline != null) {
                    baseline.d(widget.c0);
                }
            }
        }
    }

    public e_2(r.e_2 container) {
        new ArrayList<>();
        f = null;
        // g is created here, while f stays null until assigned from outside.
        g = new b_2.a_2();
        h = new ArrayList<>();
        a = container;
        d = container;
    }

    // Collects the groups reachable from the start and end anchors of the run.
    public final void e(p_2 run, int orientation, ArrayList<m_2> groups) {
        // Entries of the start list k are followed from themselves when they are f_2, and from
        // their start anchor h when they are p_2. Each walk starts with no group, so new groups
        // form only for runs not yet grouped.
        for (d dependency : (ArrayList<d>) run.h.k) {
            if (dependency instanceof f_2) {
                a((f_2) dependency, orientation, 0, run.i, groups, null);
                continue;
            }
            if (dependency instanceof p_2) {
                a(((p_2) dependency).h, orientation, 0, run.i, groups, null);
            }
        }
        for (d dependency : (ArrayList<d>) run.i.k) {
            if (dependency instanceof f_2) {
                a((f_2) dependency, orientation, 1, run.h, groups, null);
                continue;
            }
            if (dependency instanceof p_2) {
                a(((p_2) dependency).i, orientation, 1, run.h, groups, null);
            }
        }
        // For orientation 1 the run is cast to n_2, so it must be one or the cast throws.
        if (orientation == 1) {
            for (d dependency : (ArrayList<d>) ((n_2) run).k.k) {
                if (dependency instanceof f_2) {
                    a((f_2) dependency, orientation, 2, null, groups, null);
                }
            }
        }
    }
}
