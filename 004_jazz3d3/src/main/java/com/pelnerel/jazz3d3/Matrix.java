package com.pelnerel.jazz3d3;

/**
 * A 4x4 transformation matrix.
 */
class Matrix
{
    /**
     * The upper 3x3 holds the rotation and m03, m13, m23 the translation; setProduct fixes the
     * bottom row at 0 0 0 1.
     */
    float m00;
    float m01;
    float m02;
    float m03;

    float m10;
    float m11;
    float m12;
    float m13;

    float m20;
    float m21;
    float m22;
    float m23;

    float m30;
    float m31;
    float m32;
    float m33;

    /**
     * Constructor for a Matrix
     */
    Matrix()
    {
        clear();
    }

    /**
     * Sets the value of this matrix to the Matrix parameter
     * @param m1 the Matrix to set
     */
    final void set(Matrix m1)
    {
        m00 = m1.m00;
        m01 = m1.m01;
        m02 = m1.m02;
        m03 = m1.m03;

        m10 = m1.m10;
        m11 = m1.m11;
        m12 = m1.m12;
        m13 = m1.m13;

        m20 = m1.m20;
        m21 = m1.m21;
        m22 = m1.m22;
        m23 = m1.m23;

        m30 = m1.m30;
        m31 = m1.m31;
        m32 = m1.m32;
        m33 = m1.m33;
    }

    /**
     * Sets the third row to the cross product of the first two rows
     */
    final void crossRows()
    {
        // Row 2 becomes row 0 cross row 1, so rows 0 and 1 must hold their final values first; m23
        // is left as it is.
        m20 = (m01 * m12 - m02 * m11);
        m21 = (m02 * m10 - m00 * m12);
        m22 = (m00 * m11 - m01 * m10);
    }

    /**
     * Sets the matrix to identity
     */
    final void setIdentity()
    {
        clear();
        m00 = 1;
        m11 = 1;
        m22 = 1;
        m33 = 1;
    }

    /**
     * Sets the matrix to normalized transpose matrix
     * @param m1 the matrix whose scaled transpose this matrix becomes
     */
    final void setNormalizedTranspose(Matrix m1)
    {
        // Dividing by the squared length of row 0, not its length, gives the inverse of a rotation
        // scaled uniformly by s: (sR)^T / s^2 = (1/s) R^T.
        float factor = ((m1.m00 * m1.m00) + (m1.m01 * m1.m01) + (m1.m02 * m1.m02));

        if (factor == 0.0f)
        {
            // A zero first row leaves this matrix unchanged.
            return;
        }
        else
        {
            factor = 1.0f / factor;
        }

        m00 = factor * m1.m00;
        m01 = factor * m1.m10;
        m02 = factor * m1.m20;

        m10 = factor * m1.m01;
        m11 = factor * m1.m11;
        m12 = factor * m1.m21;

        m20 = factor * m1.m02;
        m21 = factor * m1.m12;
        m22 = factor * m1.m22;

        // The translation column and bottom row are copied as they are.
        m03 = m1.m03;
        m13 = m1.m13;
        m23 = m1.m23;

        m33 = m1.m33;
        m30 = m1.m30;
        m31 = m1.m31;
        m32 = m1.m32;
    }

    /**
     * Sets this matrix to the product of two specified matrices.
     * @param m1 the first Matrix
     * @param m2 the second Matrix
     */
    final void setProduct(Matrix m1, Matrix m2)
    {
        // This matrix must be neither m1 nor m2, since its fields are overwritten while later
        // terms still read them. That is why setRotation goes through scratch.
        m00 = m1.m00 * m2.m00 + m1.m10 * m2.m01 + m1.m20 * m2.m02;
        m10 = m1.m00 * m2.m10 + m1.m10 * m2.m11 + m1.m20 * m2.m12;
        m20 = m1.m00 * m2.m20 + m1.m10 * m2.m21 + m1.m20 * m2.m22;

        // The bottom row always ends as 0 0 0 1.
        m30 = 0.0f;
        m01 = m1.m01 * m2.m00 + m1.m11 * m2.m01 + m1.m21 * m2.m02;
        m11 = m1.m01 * m2.m10 + m1.m11 * m2.m11 + m1.m21 * m2.m12;
        m21 = m1.m01 * m2.m20 + m1.m11 * m2.m21 + m1.m21 * m2.m22;

        m31 = 0.0f;
        m02 = m1.m02 * m2.m00 + m1.m12 * m2.m01 + m1.m22 * m2.m02;
        m12 = m1.m02 * m2.m10 + m1.m12 * m2.m11 + m1.m22 * m2.m12;
        m22 = m1.m02 * m2.m20 + m1.m12 * m2.m21 + m1.m22 * m2.m22;

        m32 = 0.0f;
        // m1's translation is transformed by m2's 3x3 part, then m2's translation is added.
        m03 = m1.m03 * m2.m00 + m1.m13 * m2.m01 + m1.m23 * m2.m02 + m2.m03;
        m13 = m1.m03 * m2.m10 + m1.m13 * m2.m11 + m1.m23 * m2.m12 + m2.m13;
        m23 = m1.m03 * m2.m20 + m1.m13 * m2.m21 + m1.m23 * m2.m22 + m2.m23;

        m33 = 1.0f;
    }

    /**
     * Normalize the first row of the matrix
     */
    final void normalizeRow0()
    {
        // A zero-length row gives 1/0 = infinity, and the row becomes NaN.
        float norm = 1.0f / (float) Math.sqrt(m00 * m00 + m01 * m01 + m02 * m02);

        m00 *= norm;
        m01 *= norm;
        m02 *= norm;
    }

    /**
     * Normalize the second row of the matrix
     */
    final void normalizeRow1()
    {
        float norm = 1.0f / (float) Math.sqrt(m10 * m10 + m11 * m11 + m12 * m12);

        m10 *= norm;
        m11 *= norm;
        m12 *= norm;
    }

    /**
     * Orthonormalize the matrix
     */
    final void orthonormalize()
    {
        // Only the base fields of this Vertex are used, to hold the projection of row 1 onto row 0.
        Vertex projection = new Vertex(0, 0, 0);

        // Row 0 must be unit length before the projection, or factor would need dividing by its
        // squared length.
        normalizeRow0();
        float factor = m10 * m00 + m11 * m01 + m12 * m02;

        projection.baseX = m00 * factor;
        projection.baseY = m01 * factor;
        projection.baseZ = m02 * factor;

        m10 -= projection.baseX;
        m11 -= projection.baseY;
        m12 -= projection.baseZ;

        normalizeRow1();
        // Runs last so that row 2 is perpendicular to the final rows 0 and 1.
        crossRows();
    }

    /**
     * Rotation about X, Y, and Z
     * @param x the angle in degrees to rotate about the X axis
     * @param y the angle in degrees to rotate about the Y axis
     * @param z the angle in degrees to rotate about the Z axis
     */
    final void setRotation(double x, double y, double z)
    {
        setIdentity();
        rotX.setIdentity();

        rotX.m11 = (float) (Math.cos(x * World.DEG_TO_RAD));
        rotX.m12 = (float) (Math.sin(x * World.DEG_TO_RAD));
        rotX.m21 = (float) -(Math.sin(x * World.DEG_TO_RAD));
        rotX.m22 = (float) (Math.cos(x * World.DEG_TO_RAD));

        rotY.setIdentity();

        rotY.m00 = (float) (Math.cos(y * World.DEG_TO_RAD));
        rotY.m02 = (float) -(Math.sin(y * World.DEG_TO_RAD));
        rotY.m20 = (float) (Math.sin(y * World.DEG_TO_RAD));
        rotY.m22 = (float) (Math.cos(y * World.DEG_TO_RAD));

        rotZ.setIdentity();

        rotZ.m00 = (float) (Math.cos(z * World.DEG_TO_RAD));
        rotZ.m01 = (float) (Math.sin(z * World.DEG_TO_RAD));
        rotZ.m10 = (float) -(Math.sin(z * World.DEG_TO_RAD));
        rotZ.m11 = (float) (Math.cos(z * World.DEG_TO_RAD));

        scratch.setProduct(rotX, rotY);
        setProduct(scratch, rotZ);
    }

    /**
     * Clears the Matrix
     */
    final void clear()
    {
        m33 = 0;
        m30 = 0;
        m31 = 0;
        m32 = 0;

        m23 = 0;
        m22 = 0;
        m21 = 0;
        m20 = 0;

        m13 = 0;
        m12 = 0;
        m11 = 0;
        m10 = 0;

        m03 = 0;
        m02 = 0;
        m01 = 0;
        m00 = 0;
    }

    /**
     * These are shared by every Matrix, so a setRotation result holds only if no other call uses
     * them in between.
     */
    static Matrix rotX = new Matrix();
    static Matrix rotY = new Matrix();
    static Matrix rotZ = new Matrix();
    static Matrix scratch = new Matrix();
}
