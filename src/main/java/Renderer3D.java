import javax.microedition.lcdui.Graphics;

public final class Renderer3D {

    public short[][] transformed = new short[100][3];
    public short[][] screenTriangles = new short[500][6];
    public int matrices[][][] = new int[20][4][4];
    public short matrixIndex = 0; // Current matrix location.
    public int tempMatrix[][] = new int[4][4];
    public short scale = 750;
    public int centerX = 80, centerY = 80;
    public static short cosTable[] = new short[1024];
    public static short sinTable[] = new short[1024];
    public int angleX = 0, angleZ = 0, angleY = 0;
    public int cosX, sinX, cosY, cosXSinY, cosZ, sinZ;
    public int sinXSinY, sinY;
    // affineMode skips the perspective divide.
    public static boolean affineMode = false, backFaceCulling = true;
    public int scaledX, scaledY = 0;
    public int winding = 0; // Winding of the current triangle, drawn when <= 0.
    public short[] screenPoint = new short[2];
    public short[] projected = new short[2];

    public Renderer3D() {
        init();
    }

    /**
     * Orthographic mapping: multiply by scale / 2^18, then offset by the center. With scale 750,
     * x 1000 gives 750000 >> 18 = 2, so screen x is 82. It returns the shared screenPoint array, so
     * each result must be copied before the next call.
     */
    private short[] projectAffine(short x, short y) {
        scaledX = x * scale >> 18;
        scaledY = y * scale >> 18;
        screenPoint[0] = (short) (scaledX + centerX);
        screenPoint[1] = (short) (scaledY + centerY);
        return screenPoint;
    }

    public long viewDistance = 0, depthFactor = 0, productX, productY;

    /**
     * Perspective mapping: x * viewDistance * (2^24 / (z + viewDistance)) >> 32, plus the center,
     * with viewDistance = scale << 8 = 192000 by default. At z 0, 2^24 / 192000 = 87 and x 1000
     * maps to 3. At z 192000 the divisor halves it. z + viewDistance must never be zero. It also
     * returns the shared screenPoint array.
     */
    private short[] projectPerspective(short x, short y, short z) {
        viewDistance = scale;
        viewDistance <<= 8;
        depthFactor = z + viewDistance;
        depthFactor = 16777216L / depthFactor;
        productX = x * viewDistance * depthFactor;
        productY = y * viewDistance * depthFactor;
        screenPoint[0] = (short) ((productX >> 32) + centerX);
        screenPoint[1] = (short) ((productY >> 32) + centerY);
        return screenPoint;
    }

    // Transforms the vertex list (terminated by 32767) by the matrix, fixed point with 1.0 = 32768.
    private static void transform(int[][] matrix, short[][] vertices, short[][] out) {
        short axis = 0, vertex = 0;
        int sum = 0;
        try {
            // Stops at the first vertex whose x is 32767. The output holds at most 100 vertices.
            // The three products plus the translation must fit in an int.
            while (vertices[vertex][0] != 32767) {
                for (axis = 0; axis < 3; axis++) {
                    sum = matrix[0][axis] * vertices[vertex][0];
                    sum += matrix[1][axis] * vertices[vertex][1];
                    sum += matrix[2][axis] * vertices[vertex][2];
                    // The translation row is scaled up by 2^15 so the single shift below applies
                    // to all four terms.
                    sum += matrix[3][axis] << 15;
                    out[vertex][axis] = (short) (sum >> 15);
                }
                vertex++;
            }
        } catch (Exception e) {
            // An exception ends the loop early, so later entries of out keep values from the
            // previous call.
            System.out.println("Error at: " + axis + "," + 0 + "," + vertex);
            // Usually array out of bounds exceptions. Output location.
        }
    }

    // Same as transform, but without adding the translation row.
    private static void rotate(int[][] matrix, short[][] vertices, short[][] out) {
        short axis = 0, vertex = 0;
        int sum = 0;
        try {
            while (vertices[vertex][0] != 32767) {
                for (axis = 0; axis < 3; axis++) {
                    sum = matrix[0][axis] * vertices[vertex][0];
                    sum += matrix[1][axis] * vertices[vertex][1];
                    sum += matrix[2][axis] * vertices[vertex][2];
                    out[vertex][axis] = (short) (sum >> 15);
                }
                vertex++;
            }
        } catch (Exception e) {
            System.out.println("Error at: " + axis + "," + 0 + "," + vertex);
            // Usually array out of bounds exceptions. Output location.
        }
    }

    /**
     * Multiplies two 4x4 fixed-point matrices (1.0 = 32768) into target. The product goes through
     * a temporary, so target may be the same array as an input, as every caller passes it.
     */
    private static void multiply(int[][] left, int[][] right, int[][] target) {
        int[][] answer = new int[4][4];
        for (int row = 0; row < 4; row++) {
            for (int column = 0; column < 4; column++) {
                answer[row][column] = left[row][0] * right[0][column] + left[row][1] * right[1][column]
                        + left[row][2] * right[2][column] + left[row][3] * right[3][column] >> 15;
            }
        }
        for (int row = 0; row < 4; row++) {
            for (int column = 0; column < 4; column++) {
                target[row][column] = answer[row][column];
            }
        }
    }

    public final void translate(int x, int y, int z) {
        // Pending angles are folded in first, so the translation acts after them.
        applyRotation();
        tempMatrix[0][0] = 32768;
        tempMatrix[0][1] = 0;
        tempMatrix[0][2] = 0;
        tempMatrix[0][3] = 0;
        tempMatrix[1][0] = 0;
        tempMatrix[1][1] = 32768;
        tempMatrix[1][2] = 0;
        tempMatrix[1][3] = 0;
        tempMatrix[2][0] = 0;
        tempMatrix[2][1] = 0;
        tempMatrix[2][2] = 32768;
        tempMatrix[2][3] = 0;
        tempMatrix[3][0] = x;
        tempMatrix[3][1] = y;
        tempMatrix[3][2] = z;
        tempMatrix[3][3] = 32768;
        // The new matrix is multiplied on the right, so with row vectors it acts after the
        // transforms already accumulated.
        multiply(matrices[matrixIndex], tempMatrix, matrices[matrixIndex]);
    }

    public final void loadIdentity() {
        matrices[matrixIndex][0][0] = 32768;
        matrices[matrixIndex][0][1] = 0;
        matrices[matrixIndex][0][2] = 0;
        matrices[matrixIndex][0][3] = 0;
        matrices[matrixIndex][1][0] = 0;
        matrices[matrixIndex][1][1] = 32768;
        matrices[matrixIndex][1][2] = 0;
        matrices[matrixIndex][1][3] = 0;
        matrices[matrixIndex][2][0] = 0;
        matrices[matrixIndex][2][1] = 0;
        matrices[matrixIndex][2][2] = 32768;
        matrices[matrixIndex][2][3] = 0;
        matrices[matrixIndex][3][0] = 0;
        matrices[matrixIndex][3][1] = 0;
        matrices[matrixIndex][3][2] = 0;
        matrices[matrixIndex][3][3] = 32768;
    }

    /**
     * Keeps angleX a valid table index 0..1023, provided each step is within plus or minus 1023.
     */
    public final void addAngleX(short delta) {
        angleX += delta;
        if (angleX > 1023) {
            angleX -= 1024;
        }
        if (angleX < 0)
        {
            angleX += 1024;
        }
    }

    /**
     * Same range rule as addAngleX.
     */
    public final void addAngleY(short delta) {
        angleY += delta;
        if (angleY > 1023) {
            angleY -= 1024;
        }
        if (angleY < 0)
        {
            angleY += 1024;
        }
    }

    /**
     * Builds one rotation from angleX, angleY and angleZ and appends it to the current matrix.
     */
    public final void applyRotation() {
        cosX = cosTable[angleX];
        sinX = sinTable[angleX];
        cosY = cosTable[angleY];
        sinY = sinTable[angleY];
        cosZ = cosTable[angleZ];
        sinZ = sinTable[angleZ];
        cosXSinY = cosX * sinY >> 15;
        sinXSinY = sinX * sinY >> 15;
        tempMatrix[0][0] = cosY * cosZ >> 15;
        tempMatrix[0][1] = (-cosY * sinZ >> 15);
        tempMatrix[0][2] = sinY;
        tempMatrix[0][3] = 0;
        tempMatrix[1][0] = (sinXSinY * cosZ >> 15) + (cosX * sinZ >> 15);
        tempMatrix[1][1] = ((-sinXSinY * sinZ) >> 15) + (cosX * cosZ >> 15);
        tempMatrix[1][2] = ((-sinX * cosY) >> 15);
        tempMatrix[1][3] = 0;
        tempMatrix[2][0] = (-cosXSinY * cosZ >> 15) + (sinX * sinZ >> 15);
        tempMatrix[2][1] = (cosXSinY * sinZ >> 15) + (sinX * cosZ >> 15);
        tempMatrix[2][2] = (cosX * cosY >> 15);
        tempMatrix[2][3] = 0;
        tempMatrix[3][0] = 0;
        tempMatrix[3][1] = 0;
        tempMatrix[3][2] = 0;
        tempMatrix[3][3] = 32768;
        multiply(matrices[matrixIndex], tempMatrix, matrices[matrixIndex]);
        // The angles are consumed here. Without the reset, the next call would apply the same
        // rotation again.
        angleX = angleY = angleZ = 0;
    }

    /**
     * Triangles are drawn in list order with no depth sorting.
     */
    public final void draw(short[][] vertices, short[][] triangles, int[] colors, Graphics g) {
        if (affineMode) {
            if (backFaceCulling) {
                drawAffineCulled(vertices, triangles, colors, g);
            } else {
                drawAffine(vertices, triangles, colors, g);
            }
        } else {
            if (backFaceCulling) {
                drawPerspectiveCulled(vertices, triangles, colors, g);
            } else {
                drawPerspective(vertices, triangles, colors, g);
            }
        }
    }

    private void drawAffineCulled(short[][] vertices, short[][] triangles, int[] colors, Graphics g) {
        int t = 0;
        short x0, x1, x2, y0, y1, y2;
        rotate(matrices[matrixIndex], vertices, transformed);
        // The triangle list ends at 32767. Vertex indices must be under 100 and the list under 500
        // entries, the sizes of transformed and screenTriangles. colors is indexed by triangle
        // position.
        while (triangles[t][0] != 32767) {
            x0 = transformed[triangles[t][0]][0];
            x1 = transformed[triangles[t][1]][0];
            x2 = transformed[triangles[t][2]][0];
            y0 = transformed[triangles[t][0]][1];
            y1 = transformed[triangles[t][1]][1];
            y2 = transformed[triangles[t][2]][1];
            winding = (x2 - x0) * (y2 - y1) - ((x2 - x1) * (y2 - y0));
            if (winding <= 0) {
                screenTriangles[t][0] = (short) ((transformed[triangles[t][0]][0] * scale >> 18) + centerX);
                screenTriangles[t][1] = (short) ((transformed[triangles[t][0]][1] * scale >> 18) + centerY);
                screenTriangles[t][2] = (short) ((transformed[triangles[t][1]][0] * scale >> 18) + centerX);
                screenTriangles[t][3] = (short) ((transformed[triangles[t][1]][1] * scale >> 18) + centerY);
                screenTriangles[t][4] = (short) ((transformed[triangles[t][2]][0] * scale >> 18) + centerX);
                screenTriangles[t][5] = (short) ((transformed[triangles[t][2]][1] * scale >> 18) + centerY);
                g.setColor(colors[t]);
                g.fillTriangle(screenTriangles[t][0], screenTriangles[t][1], screenTriangles[t][2], screenTriangles[t][3], screenTriangles[t][4], screenTriangles[t][5]);
            }
            t++;
        }
    }

    private void drawAffine(short[][] vertices, short[][] triangles, int[] colors, Graphics g) {
        int t = 0;
        rotate(matrices[matrixIndex], vertices, transformed);
        while (triangles[t][0] != 32767) {
            projected = projectAffine(transformed[triangles[t][0]][0], transformed[triangles[t][0]][1]);
            screenTriangles[t][0] = projected[0];
            screenTriangles[t][1] = projected[1];
            projected = projectAffine(transformed[triangles[t][1]][0], transformed[triangles[t][1]][1]);
            screenTriangles[t][2] = projected[0];
            screenTriangles[t][3] = projected[1];
            projected = projectAffine(transformed[triangles[t][2]][0], transformed[triangles[t][2]][1]);
            screenTriangles[t][4] = projected[0];
            screenTriangles[t][5] = projected[1];
            g.setColor(colors[t]);
            g.fillTriangle(screenTriangles[t][0], screenTriangles[t][1], screenTriangles[t][2], screenTriangles[t][3], screenTriangles[t][4], screenTriangles[t][5]);
            t++;
        }
    }

    private void drawPerspectiveCulled(short[][] vertices, short[][] triangles, int[] colors, Graphics g) {
        int t = 0;
        short x0, x1, x2, y0, y1, y2;
        transform(matrices[matrixIndex], vertices, transformed);
        while (triangles[t][0] != 32767) {
            x0 = transformed[triangles[t][0]][0];
            x1 = transformed[triangles[t][1]][0];
            x2 = transformed[triangles[t][2]][0];
            y0 = transformed[triangles[t][0]][1];
            y1 = transformed[triangles[t][1]][1];
            y2 = transformed[triangles[t][2]][1];
            winding = (x2 - x0) * (y2 - y1) - ((x2 - x1) * (y2 - y0));
            if (winding <= 0) {
                viewDistance = scale;
                viewDistance <<= 8;
                // Same mapping as projectPerspective, inlined. Each vertex gets its own divisor from
                // its depth.
                depthFactor = transformed[triangles[t][0]][2] + viewDistance;
                depthFactor = 16777216L / depthFactor;
                screenTriangles[t][0] = (short) ((transformed[triangles[t][0]][0] * viewDistance * depthFactor >> 32) + centerX);
                screenTriangles[t][1] = (short) ((transformed[triangles[t][0]][1] * viewDistance * depthFactor >> 32) + centerY);
                depthFactor = transformed[triangles[t][1]][2] + viewDistance;
                depthFactor = 16777216L / depthFactor;
                screenTriangles[t][2] = (short) ((transformed[triangles[t][1]][0] * viewDistance * depthFactor >> 32) + centerX);
                screenTriangles[t][3] = (short) ((transformed[triangles[t][1]][1] * viewDistance * depthFactor >> 32) + centerY);
                depthFactor = transformed[triangles[t][2]][2] + viewDistance;
                depthFactor = 16777216L / depthFactor;
                screenTriangles[t][4] = (short) ((transformed[triangles[t][2]][0] * viewDistance * depthFactor >> 32) + centerX);
                screenTriangles[t][5] = (short) ((transformed[triangles[t][2]][1] * viewDistance * depthFactor >> 32) + centerY);
                g.setColor(colors[t]);
                g.fillTriangle(screenTriangles[t][0], screenTriangles[t][1], screenTriangles[t][2], screenTriangles[t][3], screenTriangles[t][4], screenTriangles[t][5]);
            }
            t++;
        }
    }

    private void drawPerspective(short[][] vertices, short[][] triangles, int[] colors, Graphics g) {
        int t = 0;
        transform(matrices[matrixIndex], vertices, transformed);
        while (triangles[t][0] != 32767) {
            projected = projectPerspective(transformed[triangles[t][0]][0], transformed[triangles[t][0]][1], transformed[triangles[t][0]][2]);
            screenTriangles[t][0] = projected[0];
            screenTriangles[t][1] = projected[1];
            projected = projectPerspective(transformed[triangles[t][1]][0], transformed[triangles[t][1]][1], transformed[triangles[t][1]][2]);
            screenTriangles[t][2] = projected[0];
            screenTriangles[t][3] = projected[1];
            projected = projectPerspective(transformed[triangles[t][2]][0], transformed[triangles[t][2]][1], transformed[triangles[t][2]][2]);
            screenTriangles[t][4] = projected[0];
            screenTriangles[t][5] = projected[1];
            g.setColor(colors[t]);
            g.fillTriangle(screenTriangles[t][0], screenTriangles[t][1], screenTriangles[t][2], screenTriangles[t][3], screenTriangles[t][4], screenTriangles[t][5]);
            t++;
        }
    }
    // Tables
    public static int tableIndex = 0;
    public static long termPower;
    public static int angleStep = 102943;
    public static int angle = 0;
    public static int extraTerms = 5;
    public static int termCount;
    public static long sign;
    public static long series;

    // Fills a quarter wave and mirrors it into the rest of the 1024-step tables.
    private static void init() {
        tableIndex = 0;
        angle = 0;
        while (tableIndex < 256) {
            cosTable[tableIndex] = (short) cos(angle);
            sinTable[tableIndex] = (short) sin(angle);
            // The other three quarters come from symmetry: 511 - tableIndex mirrors across the
            // quarter turn, 512 + tableIndex adds a half turn, and 1023 - tableIndex negates the
            // angle.
            cosTable[511 - tableIndex] = (short) -cosTable[tableIndex];
            sinTable[511 - tableIndex] = sinTable[tableIndex];
            cosTable[512 + tableIndex] = (short) -cosTable[tableIndex];
            sinTable[512 + tableIndex] = (short) -sinTable[tableIndex];
            cosTable[1023 - tableIndex] = cosTable[tableIndex];
            sinTable[1023 - tableIndex] = (short) -sinTable[tableIndex];
            angle += angleStep;
            tableIndex++;
        }
    }

    /**
     * Taylor series in 2^24 fixed point: the first term plus extraTerms more, up to x^11 / 11!,
     * which fits a long. The >> 9 converts the 2^24 scale to 2^15.
     */
    private static int sin(long x) {
        //Use the series of taylor approximations
        termPower = 3;
        sign = -1;
        series = x;
        long factor, term;
        termCount = 0;
        while (termCount < extraTerms) {
            term = power(x, termPower);
            factor = factorial(termPower);
            term /= factor;
            term *= sign;
            series += term;
            termPower += 2;
            termCount++;
            sign *= -1; //Oscillate between negative and positive values
        }
        return (int) (series >> 9);
    }

    private static int cos(long x) {
        termPower = 2;
        sign = -1;
        // Starts one below 2^24 so that cos(0) becomes 32767 after >> 9. A value of 32768 would
        // wrap to -32768 in the short table.
        series = 64 * 64 * 64 * 64;
        series -= 1;
        termCount = 0;
        while (termCount < extraTerms) {
            long term = power(x, termPower);
            long factor = factorial(termPower);
            term /= factor;
            term *= sign;
            series += term;
            termPower += 2;
            termCount++;
            sign *= -1; //Oscillate between negative and positive values
        }
        return (int) (series >> 9);
    }

    public static int step = 0;
    public static long multiplier = 0;

    /**
     * Plain n!. power and factorial share the static product and step, so calls must not overlap.
     */
    private static long factorial(long n) {
        multiplier = n;
        product = 1;
        step = 0;
        while (step < n) {
            product *= multiplier;
            multiplier -= 1;
            step++;
        }
        return product;
    }
    public static long product = 0;

    /**
     * x to the power n in 2^24 fixed point, with each multiply shifted back by 24. An n of 1
     * or less returns x unchanged.
     */
    private static long power(long x, long n) {
        product = x;
        if (n > 1) {
            step = 1;
            while (step < n) {
                product = product * x >> 24;
                step++;
            }
        }
        return product;
    }
}
