/**
 * Box-box collision helpers for ContactBuilder: the separating-axis search over one box's faces
 * and the clipping of a two-point segment against a line.
 */
final class Clipper {
    /**
     * Returns the face of a along whose world normal b lies farthest out: face (from vertex face to
     * face + 1) and the separation of b's deepest vertex from that face. A positive separation
     * means the boxes are apart; unless conservative is set, the search stops at the first such
     * face.
     */
    static Sample findSupport(BoxShape a, BoxShape b, boolean conservative) {
        Sample best = new Sample();
        best.face = 0;
        best.separation = -Float.MAX_VALUE;

        for(int i = 0; i < a.vertexCount; ++i) {
            float[] normal = a.rotation.rotate(a.normals[i]);
            float[] localNormal = b.rotation.inverseTransformVector(normal);
            // b's vertex farthest against the normal is the one deepest behind the face.
            int deepest = 0;
            float minDot = Float.MAX_VALUE;

            for(int j = 0; j < b.vertexCount; ++j) {
                float dot = MapScreen.dot(b.vertices[j], localNormal);
                if (dot < minDot) {
                    minDot = dot;
                    deepest = j;
                }
            }

            float[] faceVertex = MapScreen.addVectorsPooled(a.rotation.rotate(a.vertices[i]), a.position);
            float[] vertex = MapScreen.addVectorsPooled(b.rotation.rotate(b.vertices[deepest]), b.position);
            float separation = MapScreen.dot(MapScreen.subtractVectorsPooled(vertex, faceVertex), normal);
            if (separation > best.separation) {
                best.face = i;
                best.separation = separation;
                if (separation > 0.0F && !conservative) {
                    return best;
                }
            }
        }

        return best;
    }

    /**
     * Keeps the points of the segment in[0..1] that lie on or behind the line, dot(normal, p) -
     * offset <= 0, and adds the crossing point when the ends lie on both sides. The crossing point
     * takes the feature id of the end that was cut off. Returns the number of points in out.
     */
    static int clipSegment(Pose[] out, Pose[] in, float[] normal, float offset) {
        int count = 0;
        float distance0 = MapScreen.dot(normal, in[0].vertex) - offset;
        float distance1 = MapScreen.dot(normal, in[1].vertex) - offset;
        if (distance0 <= 0.0F) {
            out[count++] = in[0];
        }

        if (distance1 <= 0.0F) {
            out[count++] = in[1];
        }

        if (distance0 * distance1 < 0.0F) {
            float t = distance0 / (distance0 - distance1);
            float[] p0 = in[0].vertex;
            float[] p1 = in[1].vertex;
            Pose crossing = new Pose();
            MapScreen.setVector(crossing.vertex, p0[0] + t * (p1[0] - p0[0]), p0[1] + t * (p1[1] - p0[1]));
            crossing.feature = new GameState(distance0 > 0.0F ? in[0].feature : in[1].feature);
            out[count++] = crossing;
        }

        return count;
    }
}
