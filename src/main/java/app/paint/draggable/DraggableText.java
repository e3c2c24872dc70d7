/*
 * A draggable, editable text item on the canvas, built from a Text label, an anchor circle shown
 * while the item is selected, and a hidden TextField that replaces the label after a double-click.
 * Its position lives in the two DoubleProperty objects passed to the constructor, which the label
 * and the inherited centre coordinates are bound to, so moveBy and applyState move everything just
 * by setting them. An edit ends on Enter or on a click elsewhere on the canvas; either way the
 * field's text is copied into the label and reported to the CanvasController as a TEXT change.
 * toDto and fromDto convert to and from DraggableTextDto, and createAnimations builds the
 * transitions from the current state to a following frame.
 */
package app.paint.draggable;

import com.jalderel.animation.FontSizeTransition;
import com.jalderel.animation.paint.dto.DraggableObjectDto;
import com.jalderel.animation.paint.dto.DraggableTextDto;
import com.jalderel.animation.paint.dto.XYDto;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.canvas.CanvasController;
import model.ActionType;
import anchor.Anchor;
import anchor.AnchorCircle;
import javafx.animation.Animation;
import javafx.animation.FillTransition;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.PathTransition;
import javafx.animation.Timeline;
import javafx.animation.Transition;
import javafx.beans.property.DoubleProperty;
import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Shape;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.util.Duration;
import javafx.util.Pair;

public final class DraggableText extends DraggableShape {
    private final Text label;
    /**
     * Kept from the constructor argument rather than copied; moveBy and applyState write to it, so
     * anyone else holding the same property sees the change.
     */
    private final DoubleProperty xPos;
    private final DoubleProperty yPos;
    /**
     * Fixed style used both by applyStroke and by the font-size animation, so the animated font
     * matches the one applied at the end.
     */
    private final FontWeight weight = FontWeight.BOLD;
    private final FontPosture posture = FontPosture.REGULAR;
    // 文本源
    private final TextField editor;

    public DraggableText(CanvasController handler, DoubleProperty x, DoubleProperty y) {
        super();
        this.handler = handler;
        this.xPos = x;
        this.yPos = y;
        // The handle is placed at the starting position and is visible only while the item is
        // selected.
        this.centerHandle = new AnchorCircle(this, Color.LIGHTYELLOW, this.xPos.get(), this.yPos.get());
        this.centerHandle.visibleProperty().bind(this.selected);

        this.label = new Text();
        this.label.setX(this.xPos.get());
        this.label.setY(this.yPos.get());
        this.label.setText(bundle.getString("draggableText.text.defaultString"));

        this.editor = new TextField("");
        // Only Enter commits; other keys reach the field as normal typing, and consuming the Enter
        // event stops other handlers from seeing it.
        this.editor.setOnKeyPressed(ke -> {
            if (ke.getCode().equals(KeyCode.ENTER)) {
                this.label.setText(this.editor.getText());
                this.editor.setVisible(false);
                this.label.setVisible(true);
                handler.onItemChanged(this.getId(), ActionType.TEXT);
                ke.consume();
            }
        });
        this.editor.setVisible(false);

        // From here on, setting xPos or yPos moves the label and the inherited centre point
        // together.
        this.label.xProperty().bind(this.xPos);
        this.label.yProperty().bind(this.yPos);
        this.centerX.bind(this.xPos);
        this.centerY.bind(this.yPos);

        this.getChildren().addAll(this.label, this.centerHandle, this.editor);
        // onReady runs after the children are added because it installs the double-click handler
        // on the label.
        this.onReady();
        this.linkedNode = this;
        // This random id is what gets sent to the handler in onItemChanged.
        this.setId(UUID.randomUUID().toString());
    }

    @Override
    protected final void onReady() {
        super.onReady();
        // 双击开始编辑
        this.label.setOnMouseClicked(event -> {
            // Only a double-click with the primary button starts editing; a single click goes on
            // to the usual selection handling.
            if (event.getButton().equals(MouseButton.PRIMARY) && event.getClickCount() == 2) {
                this.label.setVisible(false);
                this.editor.setVisible(true);
                this.editor.requestFocus();
                // Selecting all the text means the first keystroke replaces the old text instead
                // of adding to it.
                this.editor.selectAll();
                event.consume();
            }
        });
    }

    // 当画布中其它地方被单击而被选中时, 若原被选中的节点正在编辑, 结束编辑状态
    @Override
    public final boolean handleClick(MouseEvent event, Point2D clickPoint) {
        boolean isMe = super.handleClick(event, clickPoint);
        // The edit is committed only when the click was not on this item and the field is still
        // open, so a click on the item itself leaves editing in progress.
        if (!isMe && this.editor.isVisible()) {
            this.label.setText(this.editor.getText());
            this.editor.setVisible(false);
            this.label.setVisible(true);
            this.handler.onItemChanged(this.getId(), ActionType.TEXT);
        }
        return isMe;
    }

    @Override
    public final void applyStroke(Paint color, double strokeWidth) {
        super.applyStroke(color, strokeWidth);
        this.label.setFill(color);
        // The font size is four times the stroke width, so a width of 5 gives a 20-point bold
        // font.
        this.label.setFont(Font.font("Microsoft YaHei", this.weight, this.posture, strokeWidth * 4));
    }

    @Override
    public final Anchor getAnchor(String identifier) {
        // Text items expose no anchors and ignore any anchor that is set.
        return null;
    }

    @Override
    public final void setAnchor(String identifier, Anchor anchor) {
    }

    @Override
    public final void applyFill(Paint color, double strokeWidth) {
        // Fill and stroke have the same effect on text: both colour the label and set its font
        // size.
        this.applyStroke(color, strokeWidth);
    }

    @Override
    public final Node getNode() {
        // Returns the label alone, not the group that also holds the handle and the editor.
        return this.label;
    }

    @Override
    public final DraggableObjectDto toDto() {
        DraggableTextDto dto = new DraggableTextDto(this.xPos.get(), this.yPos.get(), this.label.getText());
        // saveTo adds the fields shared by every draggable shape to the DTO.
        this.saveTo(dto);
        return dto;
    }

    @Override
    public final List<Animation> createAnimations(DraggableObjectDto nextFrame, Duration duration) {
        // 依据需要创建各种 transition
        List<Animation> tls = new ArrayList<>();
        // A frame of any other DTO type produces an empty list.
        if (nextFrame instanceof DraggableTextDto) {
            Pair<Pair<List<KeyValue>, List<Transition>>, Pair<PathTransition, Timeline>> base = this.buildTransitions(nextFrame, duration);
            List<KeyValue> keyValueList = base.getKey().getKey();
            if (base.getKey().getValue() != null) {
                tls.addAll(base.getKey().getValue());
            }
            PathTransition pathTransition = base.getValue().getKey();
            Timeline rotateTransition = base.getValue().getValue();
            DraggableTextDto tdto = (DraggableTextDto) nextFrame;
            List<KeyValue> keyValuePosList = new ArrayList<>();
            // Position key values are made only when x or y actually changes.
            if (this.xPos.get() != tdto.getStartX() || this.yPos.get() != tdto.getStartY()) {
                keyValuePosList.add(new KeyValue(this.xPos, tdto.getStartX()));
                keyValuePosList.add(new KeyValue(this.yPos, tdto.getStartY()));
            }
            // A path transition takes priority, then a rotation timeline; the plain x, y key
            // values are used only when neither of them exists.
            if (pathTransition == null) {
                if (rotateTransition != null) {
                    tls.add(rotateTransition);
                } else {
                    keyValueList.addAll(keyValuePosList);
                }
            } else {
                tls.add(pathTransition);
            }
            // This timeline is built when something needs interpolating or the text differs; for a
            // text-only change, its key frame just swaps the text at the end.
            if (keyValueList.size() > 0 || !this.label.getText().equals(tdto.getTxt())) {
                // When the frame ends, the target paint and width are applied and the new text is
                // copied into both the label and the editor, so a later edit starts from it.
                Timeline animation = new Timeline(new KeyFrame(duration, e -> {
                    if (nextFrame.getStroke() == 1) {
                        this.applyStroke(Paint.valueOf(nextFrame.getPaint()), nextFrame.getWidth());
                    } else {
                        this.applyStroke(Paint.valueOf(nextFrame.getPaint()), nextFrame.getWidth());
                    }
                    this.label.setText(tdto.getTxt());
                    this.editor.setText(tdto.getTxt());
                }, keyValueList.toArray(new KeyValue[0])));
                tls.add(animation);
            }
            // Animates the size only when it differs from four times the target width, for example
            // from 20 to 24 when the next width is 6; both sizes are truncated to int.
            if (this.label.getFont().getSize() != nextFrame.getWidth() * 4) {
                FontSizeTransition trans = new FontSizeTransition("Microsoft YaHei", this.weight, this.posture, this.label,
                        (int) this.label.getFont().getSize(), (int) (nextFrame.getWidth() * 4), duration);
                tls.add(trans);
            }
        }
        return tls;
    }

    @Override
    protected final void applyState(DraggableObjectDto frame) {
        super.applyState(frame);
        if (!(frame instanceof DraggableTextDto)) {
            return;
        }
        DraggableTextDto tdto = (DraggableTextDto) frame;
        // 重置平移和变换, 再设置 x, y
        this.label.setTranslateX(0);
        this.label.setTranslateY(0);
        this.label.getTransforms().clear();
        this.xPos.set(tdto.getStartX());
        this.yPos.set(tdto.getStartY());
    }

    @Override
    protected final void onRotated(int degree, Group parent) {
        // The label's position is converted to its parent's coordinates; when a group is given,
        // that group's conversion is used instead.
        Point2D newPos2D = this.label.localToParent(this.xPos.get(), this.yPos.get());
        if (parent != null) {
            newPos2D = parent.localToParent(this.xPos.get(), this.yPos.get());
        }
        DraggableTextDto dto = new DraggableTextDto(newPos2D.getX(), newPos2D.getY(), this.label.getText());
        this.applyState(dto);
        // The base rotation handling runs only when no group is given.
        if (parent == null) {
            super.onRotated(degree, null);
        }
    }

    @Override
    protected final Pair<Pair<List<KeyValue>, List<Transition>>, Pair<PathTransition, Timeline>> buildTransitions(
            DraggableObjectDto nextFrame, Duration duration) {
        List<KeyValue> keyValueList = new ArrayList<>();
        List<Transition> transitionList = new ArrayList<>();
        PathTransition pathTransition = null;
        Timeline rotateTransition = null;

        // Layout key values are added only when the panel position changes.
        if (nextFrame.getPanelX() != this.getLayoutX() || nextFrame.getPanelY() != this.getLayoutY()) {
            keyValueList.add(new KeyValue(this.layoutXProperty(), nextFrame.getPanelX()));
            keyValueList.add(new KeyValue(this.layoutYProperty(), nextFrame.getPanelY()));
        }
        // Text is a subclass of Shape, so this branch is always taken.
        if (this.label instanceof Shape) {
            Shape shape = this.label;
            // 比较颜色
            if (shape.getFill() != null && !shape.getFill().toString().equals(nextFrame.getPaint())
                    && shape.getFill() instanceof Color) {
                // This runs only when the current fill is a Color whose string form differs from
                // the frame's paint string.
                FillTransition fillTransition = new FillTransition(duration, shape);
                fillTransition.setFromValue((Color) shape.getFill());
                fillTransition.setToValue(Color.valueOf(nextFrame.getPaint()));
                fillTransition.setCycleCount(1);
                transitionList.add(fillTransition);
            }

            pathTransition = this.buildPathTransition(nextFrame, duration);
            rotateTransition = this.buildRotateTimeline(nextFrame, duration);
        }
        return new Pair<>(new Pair<>(keyValueList, transitionList), new Pair<>(pathTransition, rotateTransition));
    }

    public static DraggableText fromDto(CanvasController handler, DraggableTextDto frame) {
        // The node is bound to the frame's own position properties, so later moves are written
        // back to them.
        DraggableText textNode = new DraggableText(handler, frame.getStartXProperty(), frame.getStartYProperty());
        textNode.label.setText(frame.getTxt());
        textNode.editor.setText(frame.getTxt());
        // loadFrom restores the shared shape state after the text has been set.
        textNode.loadFrom(frame);
        return textNode;
    }

    @Override
    public final void moveBy(int dx, int dy, int mx, int my, boolean ctrlDown) {
        // Moving only changes the bound position properties; mx, my and ctrlDown have no effect.
        this.xPos.set(this.xPos.get() + dx);
        this.yPos.set(this.yPos.get() + dy);
    }

    // 检测移动 dx, dy 后是否越过左上边界
    @Override
    public final boolean canMoveBy(int dx, int dy, int mx, int my, boolean ctrlDown) {
        // The label's x, y follow xPos and yPos, so with x at 3 a dx of -5 gives -2 and the move
        // is refused.
        if (this.label.getX() + dx < 0 || this.label.getY() + dy < 0) {
            return false;
        }
        return true;
    }

    @Override
    final Pair<XYDto, Anchor> findAlignment(double x, double y) {
        // Compares the label's origin, converted to scene coordinates, with the given point; a
        // match comes back without an anchor, and no match gives null.
        XYDto result = alignPoint(this.label.localToScene(this.label.getX(), this.label.getY()), x, y);
        if (result != null) {
            return new Pair<>(result, null);
        }
        return null;
    }
}
