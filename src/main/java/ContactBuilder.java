/**
 * Builds the contact manifold between two BoxShape polygons and carries impulses between steps.
 * update takes the least separated face of each polygon from Clipper.findSupport and makes the
 * better one the reference face. It finds the incident edge on the other polygon, clips it to the
 * reference face's side planes and keeps the clipped points on or behind that face. Points whose
 * feature ids match an earlier point inherit its impulses. flags ends at 1 when points exist and 0
 * otherwise.
 */
public final class ContactBuilder extends Actor {
    /**
     * Current contact points; index is how many are in use, at most two because update keeps at
     * most two clipped points.
     */
    private Frame manifold = new Frame();

    private ContactBuilder(Body2 first, Body2 second) {
        super(first, second);
        this.flags = 0;
    }

    public ContactBuilder() {
        this.flags = 0;
    }

    /**
     * The manifold is copied through the Frame copy constructor; every other field, including list
     * links and nodes, is copied by reference.
     */
    public final Actor getChild() {
        ContactBuilder copy;
        (copy = new ContactBuilder(this.shape1, this.shape2)).manifold = new Frame(this.manifold);
        copy.flags = this.flags;
        copy.userData = this.userData;
        copy.prev = this.prev;
        copy.next = this.next;
        copy.node1 = this.node1;
        copy.node2 = this.node2;
        copy.friction = this.friction;
        copy.restitution = this.restitution;
        copy.nodeState = this.nodeState;
        return copy;
    }

    public final ObjectList buildPath() {
        ObjectList list = new ObjectList(1);
        if (this.manifold != null) {
            list.append(this.manifold);
        }

        return list;
    }

    public static Actor create(Body2 first, Body2 second) {
        return new ContactBuilder(first, second);
    }

    public final void update() {
        // The previous manifold is copied point by point, with impulses and all four feature ids,
        // before the slots are refilled.
        Frame previous = new Frame(this.manifold);

        for(int i = 0; i < this.manifold.index; ++i) {
            previous.slots[i] = new ContactPoint(this.manifold.slots[i]);
            previous.slots[i].normalImpulse = this.manifold.slots[i].normalImpulse;
            previous.slots[i].tangentImpulse = this.manifold.slots[i].tangentImpulse;
            Rect target = previous.slots[i].feature.ids;
            Rect source = this.manifold.slots[i].feature.ids;
            target.referenceEdge = source.referenceEdge;
            target.incidentEdge = source.incidentEdge;
            target.incidentVertex = source.incidentVertex;
            target.flip = source.flip;
        }

        previous.index = this.manifold.index;
        Frame current = this.manifold;
        // Both bodies must be BoxShapes or these casts throw.
        BoxShape first = (BoxShape)this.shape1;
        BoxShape incident = (BoxShape)this.shape2;
        // Clearing index first means that when either test finds separation, the manifold stays
        // empty and flags ends at 0.
        current.index = 0;
        Sample supportA;
        Sample supportB;
        // A positive separation means that polygon's faces separate the pair, so there is no
        // contact. The second test runs only when the first finds overlap.
        if (!((supportA = Clipper.findSupport(first, incident, false)).separation > 0.0F)
                && !((supportB = Clipper.findSupport(incident, first, false)).separation > 0.0F)) {
            BoxShape reference;
            int edge;
            int flip;
            // Use the second polygon's face only when it separates clearly more.
            if (supportB.separation > 0.98F * supportA.separation + 0.001F) {
                // Example: with supportA at -0.5 the threshold is -0.489, so supportB at -0.48
                // swaps roles and -0.49 does not. When the two are nearly equal, the first polygon
                // stays reference.
                reference = incident;
                incident = first;
                edge = supportB.face;
                flip = 1;
            } else {
                reference = first;
                edge = supportA.face;
                flip = 0;
            }

            // Find the incident edge: the face most anti-parallel to the reference face normal.
            Pose[] incidentEdge = new Pose[2];
            int referenceCount = reference.vertexCount;
            float[][] referenceVertices = reference.vertices;
            int incidentCount = incident.vertexCount;
            float[][] incidentVertices = incident.vertices;
            // The reference face normal is the perpendicular of the edge from vertex edge to the
            // next one, wrapping to 0. It is turned into world space and then into the incident
            // polygon's frame to compare with that polygon's local face normals.
            float[] referenceNormal = MapScreen.perpendicular(MapScreen.subtractVectors(referenceVertices[edge + 1 == referenceCount ? 0 : edge + 1], referenceVertices[edge]));
            MapScreen.normalize(referenceNormal);
            float[] worldNormal = reference.rotation.rotate(referenceNormal);
            float[] localNormal = incident.rotation.inverseTransformVector(worldNormal);
            int incidentStart = 0;
            int incidentEnd = 0;
            float minDot = Float.MAX_VALUE;

            // The face with the smallest dot product points most against the reference normal.
            // Example: a face whose normal is exactly the negated reference normal gives -1 and
            // beats any tilted face.
            for(int i = 0; i < incidentCount; ++i) {
                int nextVertex = i + 1 < incidentCount ? i + 1 : 0;
                float[] faceNormal = MapScreen.perpendicular(MapScreen.subtractVectors(incidentVertices[nextVertex], incidentVertices[i]));
                MapScreen.normalize(faceNormal);
                float dot;
                if ((dot = MapScreen.dot(faceNormal, localNormal)) < minDot) {
                    minDot = dot;
                    incidentStart = i;
                    incidentEnd = nextVertex;
                }
            }

            incidentEdge[0] = new Pose();
            incidentEdge[1] = new Pose();
            incidentEdge[0].vertex = MapScreen.addVectors(incident.rotation.multiply(incidentVertices[incidentStart]), incident.position);
            // Both ends carry the reference edge and the incident edge, plus their own vertex, so
            // that points can be matched next step.
            incidentEdge[0].feature.ids.referenceEdge = edge;
            incidentEdge[0].feature.ids.incidentEdge = incidentStart;
            incidentEdge[0].feature.ids.incidentVertex = incidentStart;
            incidentEdge[1].vertex = MapScreen.addVectors(incident.rotation.multiply(incidentVertices[incidentEnd]), incident.position);
            incidentEdge[1].feature.ids.referenceEdge = edge;
            incidentEdge[1].feature.ids.incidentEdge = incidentStart;
            incidentEdge[1].feature.ids.incidentVertex = incidentEnd;

            int faceCount = reference.vertexCount;
            float[][] faceVertices = reference.vertices;
            float[] faceStart = faceVertices[edge];
            float[] faceEnd = edge + 1 < faceCount ? faceVertices[edge + 1] : faceVertices[0];
            float[] tangent = reference.rotation.rotate(MapScreen.subtractVectors(faceEnd, faceStart));
            MapScreen.normalize(tangent);
            float[] normal = MapScreen.perpendicular(tangent);
            float[] worldStart = MapScreen.addVectors(reference.rotation.rotate(faceStart), reference.position);
            float[] worldEnd = MapScreen.addVectors(reference.rotation.rotate(faceEnd), reference.position);
            // frontOffset places the reference face along its normal; the two side offsets place
            // side planes at the face's start and end along the tangent, the first facing
            // backwards.
            float frontOffset = MapScreen.dot(normal, worldStart);
            float sideOffset1 = -MapScreen.dot(tangent, worldStart);
            float sideOffset2 = MapScreen.dot(tangent, worldEnd);
            Pose[] clipped1 = new Pose[2];
            Pose[] clipped2 = new Pose[2];
            // Clip the incident edge against both side planes of the reference face.
            int clippedCount = Clipper.clipSegment(clipped1, incidentEdge, MapScreen.negate(tangent), sideOffset1);
            // Fewer than two points after either clip means no segment is left, so index stays 0.
            if (clippedCount >= 2 && Clipper.clipSegment(clipped2, clipped1, tangent, sideOffset2) >= 2) {
                // The normal is negated when roles were swapped, so its sign stays tied to the
                // shape1 and shape2 order rather than to which polygon supplied the reference
                // face.
                current.matrix = flip != 0 ? MapScreen.negate(normal) : MapScreen.copyVector(normal);
                int pointCount = 0;

                for(int i = 0; i < 2; ++i) {
                    float separation;
                    // A point with positive separation lies in front of the reference face and is
                    // dropped, so zero, one or two points survive.
                    if ((separation = MapScreen.dot(normal, clipped2[i].vertex) - frontOffset) <= 0.0F) {
                        ContactPoint point;
                        (point = current.slots[pointCount]).separation = separation;
                        point.position = MapScreen.copyVector(clipped2[i].vertex);
                        point.feature = new GameState(clipped2[i].feature);
                        // flip records which polygon supplied the reference face; it is part of
                        // the key used to match points.
                        point.feature.ids.flip = flip;
                        ++pointCount;
                    }
                }

                current.index = pointCount;
            }
        }

        if (this.manifold.index > 0) {
            // Carry impulses over from matching features of the previous step.
            boolean[] matched = new boolean[]{false, false};

            // Each new point starts with zero impulses and takes those of the first unmatched
            // previous point with the same four feature ids; matched keeps one old point from
            // feeding two new ones.
            for(int i = 0; i < this.manifold.index; ++i) {
                ContactPoint point;
                (point = this.manifold.slots[i]).normalImpulse = 0.0F;
                point.tangentImpulse = 0.0F;
                GameState feature = point.feature;

                for(int j = 0; j < previous.index; ++j) {
                    if (!matched[j]) {
                        ContactPoint oldPoint = previous.slots[j];
                        Rect oldIds = new GameState(oldPoint.feature).ids;
                        Rect ids = feature.ids;
                        if (oldIds.referenceEdge == ids.referenceEdge && oldIds.incidentEdge == ids.incidentEdge && oldIds.incidentVertex == ids.incidentVertex && oldIds.flip == ids.flip) {
                            matched[j] = true;
                            this.manifold.slots[i].normalImpulse = previous.slots[j].normalImpulse;
                            this.manifold.slots[i].tangentImpulse = previous.slots[j].tangentImpulse;
                            break;
                        }
                    }
                }
            }

            this.flags = 1;
            return;
        }

        this.flags = 0;
    }
}
