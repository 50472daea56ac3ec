import javax.microedition.lcdui.Graphics;

public final class Renderer3D {

    public short[][] aframe = new short[100][3];
    public short[][] aframe3 = new short[500][6];
    public int ai[][][] = new int[20][4][4]; // Matrices array.
    public short matrixid = 0; // Current matrix location.
    public int aaexthreexten[][] = new int[4][4];
    public short xxsc = 750;
    public int cnx = 80, cny = 80; // Center.
    public static short asin[] = new short[1024];
    public static short acos[] = new short[1024];
    public int xa = 0, za = 0, ya = 0; // X,Y,Z Angles
    public int ysm, ycm, ym, xscm, zsm, zcm;
    public int iosln, ycmln;
    // affineMode skips the perspective divide; aaaaaadnfnfijife enables back-face culling.
    public static boolean affineMode = false, aaaaaadnfnfijife = true;
    public int xpy, inux = 0;
    public int h2 = 0; // Winding of the current triangle, drawn when <= 0.
    public short[] stha = new short[2];
    public short[] projected = new short[2];

    public Renderer3D() {
        init();
    }

    /**
     * Orthographic mapping: scale by xxsc / 2^18, then offset by the center. With xxsc 750, x 1000
     * gives 750000 >> 18 = 2, so screen x is 82. It returns the shared stha array, so each result
     * must be copied before the next call.
     */
    private short[] entwentr(short bas, short uno) {
        xpy = bas * xxsc >> 18;
        inux = uno * xxsc >> 18;
        stha[0] = (short) (xpy + cnx);
        stha[1] = (short) (inux + cny);
        return stha;
    }

    public long a0 = 0, b0 = 0, c0, d0;

    /**
     * Perspective mapping: x * a0 * (2^24 / (z + a0)) >> 32, plus the center, with a0 = xxsc << 8
     * = 192000 by default. At z 0, 2^24 / 192000 = 87 and x 1000 maps to 3. At z 192000 the
     * divisor halves it. z + a0 must never be zero. It also returns the shared stha array.
     */
    private short[] trwabln(short bas, short uno, short tithee) {
        a0 = xxsc;
        a0 <<= 8;
        b0 = tithee + a0;
        b0 = 16777216L / b0;
        c0 = bas * a0 * b0;
        d0 = uno * a0 * b0;
        stha[0] = (short) (int) ((c0 >> 32) + cnx);
        stha[1] = (short) (int) ((d0 >> 32) + cny);
        return stha;
    }

    // Transforms the vertex list (terminated by 32767) by the matrix, fixed point with 1.0 = 32768.
    private static void ru(int[][] agm, short[][] wcdn, short[][] drdf) {
        short u = 0, o = 0;
        int qwe = 0;
        try {
            // Stops at the first vertex whose x is 32767. The output holds at most 100 vertices.
            // The three products plus the translation must fit in an int.
            while (wcdn[o][0] != 32767) {
                for (u = 0; u < 3; u++) {
                    qwe = agm[0][u] * wcdn[o][0];
                    qwe += agm[1][u] * wcdn[o][1];
                    qwe += agm[2][u] * wcdn[o][2];
                    // The translation row is scaled up by 2^15 so the single shift below applies
                    // to all four terms.
                    qwe += agm[3][u] << 15;
                    drdf[o][u] = (short) (qwe >> 15);
                }
                o++;
            }
        } catch (Exception rode) {
            // An exception ends the loop early, so later entries of drdf keep values from the
            // previous call.
            System.out.println("Error at: " + u + "," + 0 + "," + o);
            // Usually array out of bounds exceptions. Output location.
        }
    }

    // Same as ru, but without adding the translation row.
    private static void ruF(int[][] agm, short[][] wcdn, short[][] drdf) {
        short u = 0, o = 0;
        int qwe = 0;
        try {
            while (wcdn[o][0] != 32767) {
                for (u = 0; u < 3; u++) {
                    qwe = agm[0][u] * wcdn[o][0];
                    qwe += agm[1][u] * wcdn[o][1];
                    qwe += agm[2][u] * wcdn[o][2];
                    drdf[o][u] = (short) (qwe >> 15);
                }
                o++;
            }
        } catch (Exception rode) {
            System.out.println("Error at: " + u + "," + 0 + "," + o);
            // Usually array out of bounds exceptions. Output location.
        }
    }

    /**
     * Multiplies two 4x4 fixed-point matrices (1.0 = 32768) into wfn. The product goes through a
     * temporary, so wfn may be the same array as an input, as every caller passes it.
     */
    private static void ebn(int[][] aaaaf, int[][] dffn, int[][] wfn) {
        int[][] answer = new int[4][4];
        int g0;
        int g1;
        int g2;
        int g3;
        for (int g = 0; g < 4; g++) {
            for (int h = 0; h < 4; h++) {
                g0 = 0;
                g0 += aaaaf[g][0] * dffn[0][h];
                g1 = g0 + (aaaaf[g][1] * dffn[1][h]);
                g2 = g1 + (aaaaf[g][2] * dffn[2][h]);
                g3 = g2 + (aaaaf[g][3] * dffn[3][h]);
                answer[g][h] = g3 >> 15;
            }
        }
        for (int c = 0; c < 4; c++) {
            for (int v = 0; v < 4; v++) {
                wfn[c][v] = answer[c][v];
            }
        }
    }

    public final void translate(int q, int w, int e) {
        // Pending angles are folded in first, so the translation acts after them.
        applyRotation();
        aaexthreexten[0][0] = 32768;
        aaexthreexten[0][1] = 0;
        aaexthreexten[0][2] = 0;
        aaexthreexten[0][3] = 0;
        aaexthreexten[1][0] = 0;
        aaexthreexten[1][1] = 32768;
        aaexthreexten[1][2] = 0;
        aaexthreexten[1][3] = 0;
        aaexthreexten[2][0] = 0;
        aaexthreexten[2][1] = 0;
        aaexthreexten[2][2] = 32768;
        aaexthreexten[2][3] = 0;
        aaexthreexten[3][0] = q;
        aaexthreexten[3][1] = w;
        aaexthreexten[3][2] = e;
        aaexthreexten[3][3] = 32768;
        // The new matrix is multiplied on the right, so with row vectors it acts after the
        // transforms already accumulated.
        ebn(ai[matrixid], aaexthreexten, ai[matrixid]);
    }

    public final void loadIdentity() {
        ai[matrixid][0][0] = 32768;
        ai[matrixid][0][1] = 0;
        ai[matrixid][0][2] = 0;
        ai[matrixid][0][3] = 0;
        ai[matrixid][1][0] = 0;
        ai[matrixid][1][1] = 32768;
        ai[matrixid][1][2] = 0;
        ai[matrixid][1][3] = 0;
        ai[matrixid][2][0] = 0;
        ai[matrixid][2][1] = 0;
        ai[matrixid][2][2] = 32768;
        ai[matrixid][2][3] = 0;
        ai[matrixid][3][0] = 0;
        ai[matrixid][3][1] = 0;
        ai[matrixid][3][2] = 0;
        ai[matrixid][3][3] = 32768;
    }

    /**
     * Keeps xa a valid table index 0..1023, provided each step is within plus or minus 1023.
     */
    public final void addAngleX(short YcmByteLess) {
        xa += YcmByteLess;
        if (xa > 1023) {
            xa -= 1024;
        }
        if (xa < 0)
        {
            xa += 1024;
        }
    }

    /**
     * Same range rule as addAngleX.
     */
    public final void addAngleY(short YcmByteLess) {
        ya += YcmByteLess;
        if (ya > 1023) {
            ya -= 1024;
        }
        if (ya < 0)
        {
            ya += 1024;
        }
    }

    /**
     * Builds one rotation from xa, ya and za and appends it to the current matrix. asin holds
     * cosine values and acos sine values, so ysm is the cosine of xa.
     */
    public final void applyRotation() {
        ysm = asin[xa];
        ycm = acos[xa];
        ym = asin[ya];
        ycmln = acos[ya];
        zsm = asin[za];
        zcm = acos[za];
        xscm = ysm * ycmln >> 15;
        iosln = ycm * ycmln >> 15;
        aaexthreexten[0][0] = ym * zsm >> 15;
        aaexthreexten[0][1] = (-ym * zcm >> 15);
        aaexthreexten[0][2] = ycmln;
        aaexthreexten[0][3] = 0;
        aaexthreexten[1][0] = (iosln * zsm >> 15) + (ysm * zcm >> 15);
        aaexthreexten[1][1] = ((-iosln * zcm) >> 15) + (ysm * zsm >> 15);
        aaexthreexten[1][2] = ((-ycm * ym) >> 15);
        aaexthreexten[1][3] = 0;
        aaexthreexten[2][0] = (-xscm * zsm >> 15) + (ycm * zcm >> 15);
        aaexthreexten[2][1] = (xscm * zcm >> 15) + (ycm * zsm >> 15);
        aaexthreexten[2][2] = (ysm * ym >> 15);
        aaexthreexten[2][3] = 0;
        aaexthreexten[3][0] = 0;
        aaexthreexten[3][1] = 0;
        aaexthreexten[3][2] = 0;
        aaexthreexten[3][3] = 32768;
        ebn(ai[matrixid], aaexthreexten, ai[matrixid]);
        // The angles are consumed here. Without the reset, the next call would apply the same
        // rotation again.
        xa = ya = za = 0;
    }

    /**
     * Triangles are drawn in list order with no depth sorting.
     */
    public final void draw(short[][] dtfj, short[][] fygk, int[] adfgk, Graphics g) {
        if (affineMode) {
            if (aaaaaadnfnfijife) {
                drawF2(dtfj, fygk, adfgk, g);
            } else {
                drawB(dtfj, fygk, adfgk, g);
            }
        } else {
            if (aaaaaadnfnfijife) {
                drawN(dtfj, fygk, adfgk, g);
            } else {
                drawV(dtfj, fygk, adfgk, g);
            }
        }
    }

/*AFFINE*/ private void drawF2(short[][] points, short[][] triangles, int[] cols, Graphics g) {
        int s = 0;
        short x, y, w, z, h0, h1;
        ruF(ai[matrixid], points, aframe);
        s = 0;
        // The triangle list ends at 32767. Vertex indices must be under 100 and the list under 500
        // entries, the sizes of aframe and aframe3. cols is indexed by triangle position.
        while (triangles[s][0] != 32767) {
            x = aframe[triangles[s][0]][0];
            y = aframe[triangles[s][1]][0];
            w = aframe[triangles[s][2]][0];
            z = aframe[triangles[s][0]][1];
            h0 = aframe[triangles[s][1]][1];
            h1 = aframe[triangles[s][2]][1];
            h2 = (w - x) * (h1 - h0) - ((w - y) * (h1 - z));
            if (h2 <= 0) {
                aframe3[s][0] = (short) ((aframe[triangles[s][0]][0] * xxsc >> 18) + cnx);
                aframe3[s][1] = (short) ((aframe[triangles[s][0]][1] * xxsc >> 18) + cny);
                aframe3[s][2] = (short) ((aframe[triangles[s][1]][0] * xxsc >> 18) + cnx);
                aframe3[s][3] = (short) ((aframe[triangles[s][1]][1] * xxsc >> 18) + cny);
                aframe3[s][4] = (short) ((aframe[triangles[s][2]][0] * xxsc >> 18) + cnx);
                aframe3[s][5] = (short) ((aframe[triangles[s][2]][1] * xxsc >> 18) + cny);
                g.setColor(cols[s]);
                g.fillTriangle(aframe3[s][0], aframe3[s][1], aframe3[s][2], aframe3[s][3], aframe3[s][4], aframe3[s][5]);
            }
            s++;
        }
    }

/*AFFINE, NO CULLING*/ private void drawB(short[][] gg, short[][] vc, int[] zx, Graphics g) {
        int e = 0;
        ruF(ai[matrixid], gg, aframe);
        e = 0;
        while (vc[e][0] != 32767) {
            projected = entwentr(aframe[vc[e][0]][0], aframe[vc[e][0]][1]);
            aframe3[e][0] = projected[0];
            aframe3[e][1] = projected[1];
            projected = entwentr(aframe[vc[e][1]][0], aframe[vc[e][1]][1]);
            aframe3[e][2] = projected[0];
            aframe3[e][3] = projected[1];
            projected = entwentr(aframe[vc[e][2]][0], aframe[vc[e][2]][1]);
            aframe3[e][4] = projected[0];
            aframe3[e][5] = projected[1];
            g.setColor(zx[e]);
            g.fillTriangle(aframe3[e][0], aframe3[e][1], aframe3[e][2], aframe3[e][3], aframe3[e][4], aframe3[e][5]);
            e++;
        }
    }

/*PERSPECTIVE*/ private void drawN(short[][] gg, short[][] vc, int[] zx, Graphics g) {
        int h = 0;
        short x, y, w, z, h0, h1;
        ru(ai[matrixid], gg, aframe);
        h = 0;
        while (vc[h][0] != 32767) {
            x = aframe[vc[h][0]][0];
            y = aframe[vc[h][1]][0];
            w = aframe[vc[h][2]][0];
            z = aframe[vc[h][0]][1];
            h0 = aframe[vc[h][1]][1];
            h1 = aframe[vc[h][2]][1];
            h2 = (w - x) * (h1 - h0) - ((w - y) * (h1 - z));
            if (h2 <= 0) {
                a0 = xxsc;
                a0 <<= 8;
                // Same mapping as trwabln, inlined. Each vertex gets its own divisor from its
                // depth.
                b0 = aframe[vc[h][0]][2] + a0;
                b0 = 16777216L / b0;
                aframe3[h][0] = (short) ((int) ((long) aframe[vc[h][0]][0] * a0 * b0 >> 32) + cnx);
                aframe3[h][1] = (short) ((int) ((long) aframe[vc[h][0]][1] * a0 * b0 >> 32) + cny);
                b0 = aframe[vc[h][1]][2] + a0;
                b0 = 16777216L / b0;
                aframe3[h][2] = (short) ((int) ((long) aframe[vc[h][1]][0] * a0 * b0 >> 32) + cnx);
                aframe3[h][3] = (short) ((int) ((long) aframe[vc[h][1]][1] * a0 * b0 >> 32) + cny);
                b0 = aframe[vc[h][2]][2] + a0;
                b0 = 16777216L / b0;
                aframe3[h][4] = (short) ((int) ((long) aframe[vc[h][2]][0] * a0 * b0 >> 32) + cnx);
                aframe3[h][5] = (short) ((int) ((long) aframe[vc[h][2]][1] * a0 * b0 >> 32) + cny);
                g.setColor(zx[h]);
                g.fillTriangle(aframe3[h][0], aframe3[h][1], aframe3[h][2], aframe3[h][3], aframe3[h][4], aframe3[h][5]);
            }
            h++;
        }
    }

/*PERSPECTIVE, NO CULLING*/ private void drawV(short[][] gg, short[][] vc, int[] zx, Graphics g) {
        int e = 0;
        ru(ai[matrixid], gg, aframe);
        e = 0;
        while (vc[e][0] != 32767) {
            projected = trwabln(aframe[vc[e][0]][0], aframe[vc[e][0]][1], aframe[vc[e][0]][2]);
            aframe3[e][0] = projected[0];
            aframe3[e][1] = projected[1];
            projected = trwabln(aframe[vc[e][1]][0], aframe[vc[e][1]][1], aframe[vc[e][1]][2]);
            aframe3[e][2] = projected[0];
            aframe3[e][3] = projected[1];
            projected = trwabln(aframe[vc[e][2]][0], aframe[vc[e][2]][1], aframe[vc[e][2]][2]);
            aframe3[e][4] = projected[0];
            aframe3[e][5] = projected[1];
            g.setColor(zx[e]);
            g.fillTriangle(aframe3[e][0], aframe3[e][1], aframe3[e][2], aframe3[e][3], aframe3[e][4], aframe3[e][5]);
            e++;
        }
    }
    //Tables 
    public static int i = 0;
    public static long j;
    public static int rot = 102943;
    public static int gha = 0;
    public static int asb = 5;
    public static int k;
    public static long q;
    public static long aaa;

    // Fills a quarter wave and mirrors it into the rest of the 1024-step tables.
    private static void init() {
        i = 0;
        gha = 0;
        while (i < 256) {
            asin[i] = (short) cos(gha);
            acos[i] = (short) sin(gha);
            // The other three quarters come from symmetry: 511 - i mirrors across the quarter
            // turn, 512 + i adds a half turn, and 1023 - i negates the angle.
            asin[511 - i] = (short) -asin[i];
            acos[511 - i] = acos[i];
            asin[512 + i] = (short) -asin[i];
            acos[512 + i] = (short) -acos[i];
            asin[1023 - i] = asin[i];
            acos[1023 - i] = (short) -acos[i];
            gha += rot;
            i++;
        }
    }

    /**
     * Taylor series in 2^24 fixed point: the first term plus asb more, up to x^11 / 11!, which
     * fits a long. The >> 9 converts the 2^24 scale to 2^15.
     */
    private static int sin(long bsta) {
        //Use the series of taylor approximations
        j = 3;
        q = -1;
        aaa = bsta;
        long factor, tem;
        k = 0;
        while (k < asb) {
            tem = power(bsta, j);
            factor = factorial(j);
            tem /= factor;
            tem *= q;
            aaa += tem;
            j += 2;
            k++;
            q *= -1; //Oscillate between negative and positive values
        }
        return (int) (aaa >> 9);
    }

    private static int cos(long beuta) {
        j = 2;
        q = -1;
        // Starts one below 2^24 so that cos(0) becomes 32767 after >> 9. A value of 32768 would
        // wrap to -32768 in the short table.
        aaa = 64 * 64 * 64 * 64;
        aaa -= 1;
        k = 0;
        while (k < asb) {
            long tem = power(beuta, j);
            long factor = factorial(j);
            tem /= factor;
            tem *= q;
            aaa += tem;
            j += 2;
            k++;
            q *= -1; //Oscillate between negative and positive values
        }
        return (int) (aaa >> 9);
    }

    public static int step = 0;
    public static long xi = 0;

    /**
     * Plain c!. power and factorial share the static pser and step, so calls must not overlap.
     */
    private static long factorial(long c) {
        xi = c;
        pser = 1;
        step = 0;
        while (step < c) {
            pser *= xi;
            xi -= 1;
            step++;
        }
        return pser;
    }
    public static long pser = 0;

    /**
     * x to the power ower in 2^24 fixed point, with each multiply shifted back by 24. An ower of 1
     * or less returns x unchanged.
     */
    private static long power(long x, long ower) {
        pser = x;
        if (ower > 1) {
            step = 1;
            while (step < ower) {
                pser = pser * x >> 24;
                step++;
            }
        }
        return pser;
    }
}
