/*
 * Lays out a toolbar with a colour picker, a stroke/fill radio pair, a size slider from 1 to 20
 * and a background button, and pushes their values to the active selected shape through restyle.
 * Each listener restyles only when the control's value differs from the shape's, so a control that
 * already matches its shape causes no restyle. The presenter is set after construction and is
 * needed by selection, copy, paste and the background button. copy keeps a DTO of the last
 * selected shape, and paste rebuilds a shape from it, gives it fresh ids and reports a SIZE
 * change.
 */
package com.jalderel.animation.views.primary;

import i18n.BundleLoader;

import app.canvas.Drawable;
import app.paint.draggable.DraggableComposition;
import app.paint.draggable.DraggableShape;

import model.ActionType;

import com.jalderel.animation.paint.dto.DraggableObjectDto;
import com.jalderel.animation.views.PrimaryPresenter;
import com.gluonhq.charm.glisten.visual.MaterialDesignIcon;

import java.util.ResourceBundle;
import java.util.UUID;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Slider;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;

/**
 * The edit bar: colour, stroke or fill, and size of the selected shape (and of the next one drawn),
 * and the canvas background colour; copy and paste (Ctrl+C, Ctrl+V).
 */
public final class EditButton extends HBox {

    private final ResourceBundle resources = BundleLoader.getBundle();

    /**
     * This stays null until setPresenter is called. Until then, selectedShape returns null and the
     * listeners do nothing.
     */
    private PrimaryPresenter presenter;

    private final ColorPicker colorPicker = new ColorPicker(Color.BLUE);
    private final RadioButton strokeRadio = new RadioButton(resources.getString("button.strokeRadio.text"));
    private final RadioButton fillRadio = new RadioButton(resources.getString("button.fillRadio.text"));
    /**
     * The range is 1 to 20, starting at 2.
     */
    private final Slider sizeSlider = new Slider(1, 20, 2);

    // 复制的元素
    private DraggableObjectDto copied;

    public EditButton() {
        super(8);
        this.setAlignment(Pos.CENTER_LEFT);
        this.setPadding(new Insets(2, 4, 2, 4));

        ToggleGroup styleGroup = new ToggleGroup();
        this.strokeRadio.setToggleGroup(styleGroup);
        this.fillRadio.setToggleGroup(styleGroup);
        // Stroke is selected by default.
        this.strokeRadio.setSelected(true);

        this.colorPicker.setTooltip(new Tooltip(resources.getString("button.colorPicker.tooltip")));
        this.sizeSlider.setTooltip(new Tooltip(resources.getString("button.sizeSlider.tooltip")));
        this.sizeSlider.setShowTickMarks(true);
        this.sizeSlider.setMajorTickUnit(5);

        // 选中元素时 presenter 回显其样式, 与元素相同的值不再重设样式
        this.colorPicker.valueProperty().addListener((obs, oldValue, newValue) -> {
            Drawable shape = this.selectedShape();
            // Picking the colour the shape already has does nothing, and a null value is ignored.
            if (shape != null && newValue != null && !newValue.equals(shape.getColor())) {
                this.restyle(shape);
            }
        });
        styleGroup.selectedToggleProperty().addListener((obs, oldValue, newValue) -> {
            Drawable shape = this.selectedShape();
            // The comparison is true exactly when the chosen radio differs from the shape's
            // current mode. Switching to the mode the shape already has does nothing.
            if (shape != null && newValue != null && (newValue == this.strokeRadio) != shape.isStrokeMode()) {
                this.restyle(shape);
            }
        });
        // 拖动滑块结束时才重设样式
        this.sizeSlider.valueProperty().addListener((obs, oldValue, newValue) -> {
            // While the thumb is being dragged, value changes are skipped. A click or a key press
            // is not a drag, so it applies at once.
            if (!this.sizeSlider.isValueChanging()) {
                this.onSizeChanged();
            }
        });
        // Releasing the thumb applies the final value. If both listeners fire for the same value,
        // onSizeChanged finds no difference once the shape's stroke width already equals it.
        this.sizeSlider.valueChangingProperty().addListener((obs, oldValue, changing) -> {
            if (!changing) {
                this.onSizeChanged();
            }
        });

        // The picker's current colour goes to the canvas background whether or not a shape is
        // selected.
        Button backgroundButton = MaterialDesignIcon.FORMAT_PAINT.button(e -> this.presenter.changeBackground(this.colorPicker.getValue()));
        backgroundButton.setTooltip(new Tooltip(resources.getString("button.backgroundButton.tooltip")));

        this.getChildren().addAll(this.colorPicker, this.strokeRadio, this.fillRadio, this.sizeSlider,
                backgroundButton);
    }

    public void setPresenter(PrimaryPresenter presenter) {
        this.presenter = presenter;
    }

    // 最后选中且仍被选中的元素
    private Drawable selectedShape() {
        if (this.presenter == null) {
            return null;
        }
        // The last selected shape may no longer be active, and in that case it is treated as no
        // selection.
        Drawable shape = this.presenter.getLastOneSelected();
        return shape != null && shape.isActive() ? shape : null;
    }

    private void onSizeChanged() {
        Drawable shape = this.selectedShape();
        // The 1e-6 tolerance treats nearly equal doubles as equal. For example, 2.0000001 against
        // 2 causes no restyle.
        if (shape != null && Math.abs(shape.getStrokeWidth() - this.sizeSlider.getValue()) > 1e-6) {
            this.restyle(shape);
        }
    }

    private void restyle(Drawable shape) {
        // The radio decides between stroke and fill. Colour and size are passed either way.
        if (this.strokeRadio.isSelected()) {
            shape.applyStroke(this.colorPicker.getValue(), this.sizeSlider.getValue());
        } else {
            shape.applyFill(this.colorPicker.getValue(), this.sizeSlider.getValue());
        }
    }

    public ColorPicker getColorPicker() {
        return this.colorPicker;
    }

    public RadioButton getStrokeRadio() {
        return this.strokeRadio;
    }

    public RadioButton getFillRadio() {
        return this.fillRadio;
    }

    public Slider getSizeSlider() {
        return this.sizeSlider;
    }

    public void copy() {
        // Unlike selectedShape, copy does not check isActive, so the last selected shape is copied
        // even after it is deselected.
        Drawable shape = this.presenter.getLastOneSelected();
        if (shape != null) {
            // This is a snapshot taken at copy time: later edits to the shape are not in it, and
            // each paste builds from the same DTO.
            this.copied = shape.toDto();
        }
    }

    // 粘贴的副本偏移 10 px, 换上新的 id 成为新元素
    public void paste() {
        if (this.copied == null) {
            return;
        }
        Drawable node = DraggableShape.createNode(this.presenter.getSlideHandler(), this.presenter.getTheCanvas(), this.copied);
        // When createNode gives null for the DTO, the paste stops there.
        if (node == null) {
            return;
        }
        // Fresh ids keep the pasted shape from sharing ids with the original or with earlier
        // pastes.
        renewId((Node) node);
        // The change is reported under the new shape's name.
        this.presenter.getSlideHandler().onItemChanged(node.getName(), ActionType.SIZE);
    }

    private static void renewId(Node node) {
        node.setId(UUID.randomUUID().toString());
        // Compositions renew the ids of their content children recursively, so nested groups get
        // new ids at every level.
        if (node instanceof DraggableComposition) {
            for (Node child : ((DraggableComposition) node).getContentChildren()) {
                renewId(child);
            }
        }
    }
}
