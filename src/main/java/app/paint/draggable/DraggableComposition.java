/*
 * Groups several Drawable shapes into one draggable unit, holding them in a content group beside a
 * center anchor that shows only while the composition is selected. Its center is bound to the
 * midpoint of the children's center ranges, so moving any child moves the center. Mouse clicks
 * hit-test the children and pick one active child by recency; styling calls and style getters go
 * to that child when there is one. Moves, move mode, scale, rotation and recorded-move resets are
 * passed on to the children, and saving, restoring and animating recurse into children matched to
 * child DTOs by id.
 */
package app.paint.draggable;

import com.jalderel.animation.paint.dto.DraggableCompositionDto;
import com.jalderel.animation.paint.dto.DraggableEllipseDto;
import com.jalderel.animation.paint.dto.DraggableFreeDrawDto;
import com.jalderel.animation.paint.dto.DraggableImageDto;
import com.jalderel.animation.paint.dto.DraggableLineDto;
import com.jalderel.animation.paint.dto.DraggableObjectDto;
import com.jalderel.animation.paint.dto.DraggableRectangleDto;
import com.jalderel.animation.paint.dto.DraggableTextDto;
import com.jalderel.animation.paint.dto.XYDto;
import com.gluonhq.charm.glisten.control.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.PathTransition;
import javafx.animation.Timeline;
import javafx.animation.Transition;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.DoubleProperty;
import javafx.collections.ObservableList;
import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.MoveTo;
import javafx.util.Duration;
import javafx.util.Pair;

import app.canvas.CanvasController;
import app.canvas.Drawable;
import model.MoveMode;
import anchor.Anchor;
import anchor.AnchorCircle;

/**
 * DraggableComposition is a composite of various Drawable objects; moving, rotating and styling
 * the composition is forwarded to all the child nodes inside, and its center is bound to the
 * center of the children.
 *
 */
public final class DraggableComposition extends DraggableShape {

    /**
     * Holds the child shapes; getNode returns it, so bounds, clicks and transforms seen by callers
     * cover only the children and never the center handle.
     */
    private final Group contentGroup;
    private List<Node> nodes;

    /**
     * Children chosen by clicks, most recent first; updateSelection reads it to cycle through
     * children that overlap at the clicked point.
     */
    private List<Drawable> selectionOrder = new ArrayList<>();
    /**
     * Child that styling calls and style getters are redirected to; null means they act on the
     * composition itself.
     */
    private Drawable activeChild = null;

    /**
     * Every element must be a Drawable and also a DraggableShape, because its centerX and centerY
     * fields are read below; an element that is Drawable but not a DraggableShape fails on the
     * cast with a ClassCastException instead of the toast.
     */
    public DraggableComposition(final CanvasController handler, List<Node> nodeList) {
        // An empty list has no center to bind to, so the user sees a toast and construction is
        // refused.
        if (nodeList.size() == 0) {
            new Toast(bundle.getString("draggable.composition.exception.notselected")).show();
            throw new IllegalArgumentException(bundle.getString("draggable.composition.exception.notselected"));
        }
        linkedNode = this;
        this.handler = handler;
        this.nodes = nodeList;
        // The children's center properties are gathered so that the bindings below recompute
        // whenever any child moves.
        DoubleProperty[] xProperties = new DoubleProperty[nodes.size()];
        DoubleProperty[] yProperties = new DoubleProperty[nodes.size()];

        for (int i = 0; i < nodeList.size(); i++) {
            if (!(nodeList.get(i) instanceof Drawable)) {
                new Toast(bundle.getString("draggable.composition.exception.invalidtype")).show();
                throw new IllegalArgumentException(bundle.getString("draggable.composition.exception.invalidtype"));
            }
            Drawable node = (Drawable) nodeList.get(i);
            xProperties[i] = ((DraggableShape)node).centerX;
            yProperties[i] = ((DraggableShape)node).centerY;
        }
        DoubleBinding bindingCenterX = new DoubleBinding() {
            {
                super.bind(xProperties);
            }

            @Override
            protected final double computeValue() {
                // Returns the midpoint between the smallest and largest child center, e.g. child
                // centers at x 10, 50 and 30 give min 10 and max 50, so 10 + (50 - 10) / 2 = 30.
                double max = 0, min = Double.MAX_VALUE;
                for (DoubleProperty x : xProperties) {
                    if (x.get() > max) max = x.get();
                    if (x.get() < min) min = x.get();
                }
                return min + (max - min) / 2;
            }
        };
        DoubleBinding bindingCenterY = new DoubleBinding() {
            {
                super.bind(yProperties);
            }

            @Override
            protected final double computeValue() {
                double max = 0, min = Double.MAX_VALUE;
                for (DoubleProperty y : yProperties) {
                    if (y.get() > max) max = y.get();
                    if (y.get() < min) min = y.get();
                }
                return min + (max - min) / 2;
            }
        };

        // Once bound, centerX and centerY cannot be set directly (JavaFX throws on setting a bound
        // property); they change only when the children move.
        this.centerX.bind(bindingCenterX);
        this.centerY.bind(bindingCenterY);
        // Adding the nodes to this Group takes them out of any parent they had before, since a
        // JavaFX node can have only one parent.
        contentGroup = new Group(nodeList);
        // The handle starts at the center's value at this moment.
        centerHandle = new AnchorCircle(this, Color.LIGHTSKYBLUE, centerX.get(), centerY.get());
        centerHandle.visibleProperty().bind(selected);
        getChildren().addAll(contentGroup, centerHandle);
        // Runs after the content group exists, because onReady installs the click handler on it.
        onReady();
        setId(UUID.randomUUID().toString());
    }

    @Override
    protected final void onReady() {
        super.onReady();
        contentGroup.setOnMouseClicked(event -> {
            // The click point is converted to screen coordinates, the same space that handleClick
            // in this class builds its bounding box in.
            Point2D p = new Point2D(event.getX(), event.getY());
            Point2D localCoords = contentGroup.localToScreen(p);
            updateSelection(event, localCoords);
        });
    }

    @Override
    public final void applyStroke(Paint value, double width) {
        // The style goes to the active child and is also recorded on the composition itself.
        if (activeChild != null) activeChild.applyStroke(value, width);
        super.applyStroke(value, width);
    }

    @Override
    public final void applyFill(Paint value, double width) {
        if (activeChild != null) activeChild.applyFill(value, width);
        super.applyFill(value, width);
    }

    @Override
    public final boolean isStrokeMode() {
        // Getters report the active child's values, so a caller reading the current style sees the
        // child that was last clicked.
        if (activeChild != null) return activeChild.isStrokeMode();
        else return super.isStrokeMode();
    }

    @Override
    public final Color getColor() {
        if (activeChild != null) return activeChild.getColor();
        else return super.getColor();
    }

    @Override
    public final double getStrokeWidth() {
        if (activeChild != null) return activeChild.getStrokeWidth();
        else return super.getStrokeWidth();
    }

    @Override
    public final MoveMode getMoveMode() {
        if (activeChild != null) return activeChild.getMoveMode();
        else return super.getMoveMode();
    }



    /**
     * Example of the recency rule with children A and B overlapping at the click: with an empty
     * order the second loop picks B, the last hit, giving order [B]; the next click picks A as
     * never chosen, giving [A, B]; the one after ends the first loop on B, the hit child that
     * comes last in the order, so repeated clicks alternate.
     */
    private void updateSelection(MouseEvent event, Point2D localCoords) {
        List<Drawable> selectedList = new ArrayList<>();
        List<Drawable> unSelectedList = new ArrayList<>();
        for (Node child: contentGroup.getChildren()) {
            if (child instanceof Drawable) {
                Drawable dragObj = (Drawable) child;
                // A child counts as hit only when coordinates exist, its own handleClick accepts
                // the point and it is visible.
                if (localCoords != null && dragObj.handleClick(event, localCoords) && child.isVisible()) {
                    selectedList.add(dragObj);
                } else unSelectedList.add(dragObj);
            }
        }
        // Reset first, so a click that hits nothing leaves no active child and styling returns to
        // the composition.
        activeChild = null;

        // update selectionOrder
        for (Drawable latest : selectionOrder) {
            for (Drawable selected : selectedList) {
                if (latest.equals(selected)) activeChild = selected;
            }
        }
        for (Drawable selected : selectedList) {
            if (!selectionOrder.contains(selected)) activeChild = selected;
        }
        if (activeChild != null) {
            activeChild.setHighlighted(true);
            selectionOrder.remove(activeChild);
            selectionOrder.add(0, activeChild);
        }
        // Highlights are cleared only when something was hit; a click on empty space leaves the
        // highlights as they were.
        if (selectedList.size() > 0) {
            for (Drawable unSelectedNode : unSelectedList) unSelectedNode.setHighlighted(false);
            for (Drawable selected : selectedList) {
                if (selected != activeChild) selected.setHighlighted(false);
            }
        }
    }

    @Override
    public final void setHighlighted(boolean selected) {
        // Deselecting the composition also clears every child's highlight, while selecting it
        // highlights no child.
        super.setHighlighted(selected);
        if (!selected) {
            for (Drawable childNode : getDraggableChildren()) childNode.setHighlighted(false);
        }
    }

    @Override
    public final void setMoveMode(MoveMode mode) {
        super.setMoveMode(mode);
        for (Drawable childNode : getDraggableChildren()) childNode.setMoveMode(mode);
    }

    /**
     * Hit test on the union of the children's screen bounds, e.g. children spanning x 100–150 and
     * 200–260 give a box from 100 to 260, so a point in the gap between them also counts as a hit.
     */
    @Override
    public final boolean handleClick(MouseEvent event, Point2D localCoords) {
        List<Drawable> children = getDraggableChildren();
        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxX = 0;
        double maxY = 0;

        for (Drawable childNode : children) {
            Bounds bounds = childNode.getNode().getBoundsInLocal();
            bounds = childNode.getNode().localToScreen(bounds);
            if (bounds.getMinX() < minX) minX = bounds.getMinX();
            if (bounds.getMinY() < minY) minY = bounds.getMinY();
            if (bounds.getMaxX() > maxX) maxX = bounds.getMaxX();
            if (bounds.getMaxY() > maxY) maxY = bounds.getMaxY();
        }
        BoundingBox bb = new BoundingBox(minX, minY, maxX - minX, maxY - minY);
        return bb.contains(localCoords);
    }

    @Override
    public final Node getNode() {
        return contentGroup;
    }

    public final ObservableList<Node> getContentChildren() {
        return contentGroup.getChildren();
    }

    /**
     * Builds a fresh list on each call from the group's current children, skipping any that are
     * not Drawable.
     */
    private List<Drawable> getDraggableChildren() {
        List<Drawable> nodes = new ArrayList<>();
        for (Node child : contentGroup.getChildren()) {
            if (child instanceof Drawable) {
                nodes.add((Drawable)child);
            }
        }
        return nodes;
    }

    @Override
    public final DraggableObjectDto toDto() {
        List<DraggableObjectDto> children = new ArrayList<>();
        for (Drawable node : getDraggableChildren()) children.add(node.toDto());
        DraggableCompositionDto dto = new DraggableCompositionDto(children);
        saveTo(dto);
        return dto;
    }

    @Override
    public final List<Animation> createAnimations(DraggableObjectDto dto, Duration time) {
        List<Animation> animations = new ArrayList<>();

        if (dto instanceof DraggableCompositionDto) {
            Pair<
                    Pair<List<KeyValue>, List<Transition>>,
                    Pair<PathTransition, Timeline>
                    > base = this.buildTransitions(dto, time);
            List<KeyValue> keyValueList = base.getKey().getKey();
            if (base.getKey().getValue() != null) {
                animations.addAll(base.getKey().getValue());
            }
            if (keyValueList.size() > 0) {
                KeyFrame keyFrame = new KeyFrame(
                        time,
                        event -> {
                            // The handler runs when the key frame is reached at the end of the
                            // duration; a stroke flag of 1 picks stroke, and any other value picks
                            // fill.
                            if (dto.getStroke() == 1) this.applyStroke(Paint.valueOf(dto.getPaint()), dto.getWidth());
                            else this.applyFill(Paint.valueOf(dto.getPaint()), dto.getWidth());
                        },
                        keyValueList.toArray(new KeyValue[0]));
                Timeline animation = new Timeline(keyFrame);
                animations.add(animation);
            }
            PathTransition pathTransition = base.getValue().getKey();
            if (pathTransition != null) animations.add(pathTransition);
            Timeline rotateTransition = base.getValue().getValue();
            if (rotateTransition != null) animations.add(rotateTransition);

            List<Drawable> nodes = getDraggableChildren();
            DraggableCompositionDto dcDto = ((DraggableCompositionDto) dto);
            for (Drawable node : nodes) {
                for (DraggableObjectDto child : dcDto.getChildren()) {
                    // A child DTO is used when its id equals the child node's name; a child with
                    // no matching DTO adds no animations, and several matching DTOs add one set
                    // each.
                    if (child.getId().equals(node.getName())) {
                        animations.addAll(node.createAnimations(child, time));
                    }
                }
            }
        }

        return animations;
    }

    @Override
    protected final void applyState(DraggableObjectDto dto) {
        super.applyState(dto);
        if (dto instanceof DraggableCompositionDto) {
            // The group's translation and transforms are cleared before each child restores its
            // own state, so group-level moves or rotations are not applied on top of the restored
            // child positions.
            contentGroup.setTranslateX(0);
            contentGroup.setTranslateY(0);
            contentGroup.getTransforms().clear();

            List<Drawable> nodes = getDraggableChildren();
            DraggableCompositionDto dcDto = (DraggableCompositionDto) dto;
            for (Drawable node : nodes) {
                for (DraggableObjectDto child : dcDto.getChildren()) {
                    if (child.getId().equals(node.getName())) {
                        ((DraggableShape)node).applyState(child);
                    }
                }
            }
        }
    }

    @Override
    protected final void onRotated(int fAngle, Group group) {
        // Each child applies the rotation relative to this composition's group and, for a nested
        // composition, also relative to the outer group passed in.
        for (Drawable child : getDraggableChildren()) {
            ((DraggableShape)child).onRotated(fAngle, contentGroup);
            if (group != null) ((DraggableShape)child).onRotated(fAngle, group);
        }
        // The rotation now lives in the children, so the group's own transforms are dropped before
        // the base class handles the composition with no group.
        contentGroup.getTransforms().clear();
        super.onRotated(fAngle, null);
    }

    /**
     * Rebuilds children by DTO type, recursing for nested compositions; a child DTO of any other
     * type is dropped, and if none remain the constructor refuses the empty list.
     */
    public static DraggableComposition create(final CanvasController handler, DraggableCompositionDto dto) {
        List<Node> nodeList = new ArrayList<>();
        for (DraggableObjectDto child : dto.getChildren()) {
            Node node = null;
            if (child instanceof DraggableCompositionDto) {
                node = create(handler, (DraggableCompositionDto) child);
            } else if (child instanceof DraggableTextDto) {
                node = DraggableText.fromDto(handler, (DraggableTextDto) child);
            } else if (child instanceof DraggableEllipseDto) {
                node = EllipseNode.create(handler, (DraggableEllipseDto) child);
            } else if (child instanceof DraggableFreeDrawDto) {
                node = FreeDrawNode.create(handler, (DraggableFreeDrawDto) child);
            } else if (child instanceof DraggableLineDto) {
                node = LineNode.create(handler, (DraggableLineDto) child);
            } else if (child instanceof DraggableRectangleDto) {
                node = RectShape.create(handler, (DraggableRectangleDto) child);
            } else if (child instanceof DraggableImageDto) {
                node = ImageNode.create(handler, (DraggableImageDto) child);
            }
            if (node != null) {
                // Restoring the DTO id lets getIdToNodeMap key the rebuilt nodes by the same ids
                // that were saved.
                node.setId(child.getId());
                nodeList.add(node);
            }
        }
        DraggableComposition composition = new DraggableComposition(handler, nodeList);
        composition.loadFrom(dto);
        return composition;
    }

    /**
     * Only the children are moved, each with the same deltas and the composite flag set; the
     * composition's center follows through its binding.
     */
    @Override
    public final void moveBy(final int changeX, final int changeY, final int newCenterX, final int newCenterY,
                       boolean composite) {
        for (Drawable child : getDraggableChildren()) {
            child.moveBy(changeX, changeY, newCenterX, newCenterY, true);
        }
    }

    @Override
    public final boolean canMoveBy(final int changeX, final int changeY, final int newCenterX, final int newCenterY,
                             boolean composite) {
        // All or nothing: the move is refused as soon as any child refuses it.
        for (Drawable child : getDraggableChildren()) {
            if (!child.canMoveBy(changeX, changeY, newCenterX, newCenterY, true)) return false;
        }
        return true;
    }

    public final void setChildrenVisible(boolean visible) {
        // Showing is recursive and makes every child visible again, including the children inside
        // nested compositions.
        if (visible) {
            this.setVisible(true);
            for (Node child : contentGroup.getChildren()) {
                if (child instanceof DraggableComposition) {
                    ((DraggableComposition)child).setChildrenVisible(true);
                } else child.setVisible(true);
            }
        } else {
            // hide only the active children; hide the whole composition when none is active
            boolean childSelected = false;
            for (Node child : contentGroup.getChildren()) {
                if (child instanceof DraggableShape) {
                    DraggableShape shape = (DraggableShape) child;
                    if (shape.isActive()) {
                        childSelected = true;
                        if (shape instanceof DraggableComposition) {
                            ((DraggableComposition) child).setChildrenVisible(false);
                        } else child.setVisible(false);
                    }
                }
            }
            // With no active child, the whole composition is hidden instead.
            if (!childSelected) this.setVisible(false);
        }
    }

    public final void removeSelected() {
        // a group inside a group sits in the outer group's content group
        if (getParent() instanceof AnchorPane || getParent() instanceof Group) {
            boolean childSelected = false;
            // Active children are collected first and removed afterwards, so the children list is
            // not changed while it is being iterated.
            List<Node> children = new ArrayList<>();
            for (Node child : contentGroup.getChildren()) {
                if (child instanceof DraggableShape) {
                    DraggableShape shape = (DraggableShape) child;
                    if (shape.isActive()) {
                        children.add(child);
                        childSelected = true;
                    }
                }
            }
            for (Node child : children) {
                // A nested composition is not removed outright; it removes its own active
                // children, or itself when none of them is active.
                if (child instanceof DraggableComposition) {
                    ((DraggableComposition)child).removeSelected();
                } else contentGroup.getChildren().remove(child);
            }
            if (!childSelected) {
                // With no active child, the composition removes itself from its parent.
                if (getParent() instanceof Group) ((Group)getParent()).getChildren().remove(this);
                else ((AnchorPane)getParent()).getChildren().remove(this);
            }
        }
    }

    public final void sendToBack() {
        // Only the active child is reordered, to the back of the content group; with no active
        // child nothing changes.
        if (activeChild == null) return;
        ((DraggableShape)activeChild).toBack();
    }

    @Override
    final Pair<XYDto, Anchor> findAlignment(double sceneX, double sceneY) {
        // Children are asked in content order, and the first alignment found wins.
        for (Node child : contentGroup.getChildren()) {
            if (child instanceof DraggableShape) {
                DraggableShape shape = (DraggableShape) child;
                Pair<XYDto, Anchor> xy = shape.findAlignment(sceneX, sceneY);
                if (xy != null) return xy;
            }
        }
        return null;
    }

    @Override
    public final void resetRecordedMoves() {
        super.resetRecordedMoves();
        for (Node child : contentGroup.getChildren()) {
            if (child instanceof DraggableShape) {
                DraggableShape shape = (DraggableShape) child;
                shape.resetRecordedMoves();
            }
        }
    }

    @Override
    public final Anchor getAnchor(String type) {
        return null;
    }

    @Override
    public final void setAnchor(String type, Anchor anchor) {
    }

    /**
     * Flattens nested compositions, so both a nested composition and its descendants appear; a
     * repeated id keeps the node that was put in last.
     */
    public final Map<String, Drawable> getIdToNodeMap() {
        Map<String, Drawable> idToNode = new HashMap<>();
        for (Node child : contentGroup.getChildren()) {
            if (child instanceof Drawable) {
                Drawable drawable = (Drawable)child;
                idToNode.put(child.getId(), drawable);
                if (drawable instanceof DraggableComposition) {
                    idToNode.putAll(((DraggableComposition) drawable).getIdToNodeMap());
                }
            }
        }
        return idToNode;
    }

    @Override
    public final void setScale(double scale) {
        // The scale is recorded on the composition and passed on to each Drawable child.
        super.setScale(scale);
        for (Node child : contentGroup.getChildren()) {
            if (child instanceof Drawable) {
                Drawable drawable = (Drawable)child;
                drawable.setScale(scale);
            }
        }
    }

    @Override
    protected final XYDto currentCenter() {
        Bounds bound = contentGroup.boundsInParentProperty().get();
        return new XYDto(bound.getMinX() + bound.getWidth() / 2, bound.getMinY() + bound.getHeight() / 2);
    }

    @Override
    protected final MoveTo initialMoveTo() {
        // Starts path animations at the same visual center that currentCenter reports.
        Bounds bound = contentGroup.boundsInParentProperty().get();
        return new MoveTo(bound.getMinX() + bound.getWidth() / 2, bound.getMinY() + bound.getHeight() / 2);
    }
}
