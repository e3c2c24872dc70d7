/*
 * Lays out a row of four toggles and five icon buttons that act on the canvas of the
 * PrimaryPresenter given through setPresenter, which must be set before any button is pressed. The
 * toggles only hold state that other code reads through isMultiSelect, isRecordPath,
 * isRecordRotate and getStickToggle. The buttons act at once: they group the active Drawables into
 * one DraggableComposition, hide or show compositions' children, send active compositions back, or
 * reset the last selected shape. Grouping and sending back report each change to the slide handler
 * as ActionType.SIZE.
 */
package com.jalderel.animation.views.primary;

import i18n.BundleLoader;

import app.canvas.Drawable;
import app.paint.draggable.DraggableComposition;

import model.ActionType;

import com.jalderel.animation.views.PrimaryPresenter;
import com.gluonhq.charm.glisten.visual.MaterialDesignIcon;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;

/**
 * The tool bar: multi-select, stick, record path and record rotate toggles, and grouping,
 * hiding, showing, sending to back and resetting the selected shapes.
 */
public final class ToolButton extends HBox {

    private final ResourceBundle resources = BundleLoader.getBundle();

    /**
     * Null until setPresenter is called; every button handler dereferences it.
     */
    private PrimaryPresenter presenter;

    private final ToggleButton multiSelectToggle = new ToggleButton(resources.getString("button.multiSelect.text"));
    private final ToggleButton stickToggle = new ToggleButton(resources.getString("button.stickToggle.text"));
    private final ToggleButton recordPathToggle = new ToggleButton(resources.getString("button.recordPath.text"));
    private final ToggleButton recordRotateToggle = new ToggleButton(resources.getString("button.recordRotate.text"));

    public ToolButton() {
        // 8 px between children. The padding is 2 top and bottom and 4 left and right, in Insets'
        // top, right, bottom, left order.
        super(8);
        this.setAlignment(Pos.CENTER_LEFT);
        this.setPadding(new Insets(2, 4, 2, 4));

        this.multiSelectToggle.setTooltip(new Tooltip(resources.getString("button.multiSelect.tooltip")));
        this.stickToggle.setTooltip(new Tooltip(resources.getString("button.stickToggle.tooltip")));
        this.recordPathToggle.setTooltip(new Tooltip(resources.getString("button.recordPath.tooltip")));
        this.recordRotateToggle.setTooltip(new Tooltip(resources.getString("button.recordRotate.tooltip")));

        Button groupButton = MaterialDesignIcon.GROUP_WORK.button(e -> this.group());
        groupButton.setTooltip(new Tooltip(resources.getString("button.groupButton.tooltip")));
        Button hideButton = MaterialDesignIcon.VISIBILITY_OFF.button(e -> this.setGroupVisible(false));
        hideButton.setTooltip(new Tooltip(resources.getString("button.hideButton.tooltip")));
        Button showButton = MaterialDesignIcon.VISIBILITY.button(e -> this.setGroupVisible(true));
        showButton.setTooltip(new Tooltip(resources.getString("button.showButton.tooltip")));
        Button toBackButton = MaterialDesignIcon.FLIP_TO_BACK.button(e -> this.sendToBack());
        toBackButton.setTooltip(new Tooltip(resources.getString("button.toBackButton.tooltip")));
        Button resetButton = MaterialDesignIcon.RESTORE.button(e -> this.reset());
        resetButton.setTooltip(new Tooltip(resources.getString("button.resetButton.tooltip")));

        // The order added is the left-to-right order on screen.
        this.getChildren().addAll(this.multiSelectToggle, this.stickToggle, this.recordPathToggle, this.recordRotateToggle,
                groupButton, hideButton, showButton, toBackButton, resetButton);
    }

    public void setPresenter(PrimaryPresenter presenter) {
        this.presenter = presenter;
    }

    public boolean isMultiSelect() {
        return this.multiSelectToggle.isSelected();
    }

    /**
     * Unlike the other three toggles, the stick toggle itself is returned, so callers can change
     * it or listen to it as well as read it.
     */
    public ToggleButton getStickToggle() {
        return this.stickToggle;
    }

    public boolean isRecordPath() {
        return this.recordPathToggle.isSelected();
    }

    public boolean isRecordRotate() {
        return this.recordRotateToggle.isSelected();
    }

    // 把选中的元素从画布上取下, 组合成一个元素
    private void group() {
        AnchorPane canvas = this.presenter.getTheCanvas();
        // The nodes are collected first and removed in one call after the loop, so the children
        // list isn't changed while it is being iterated.
        List<Node> nodes = new ArrayList<>();
        for (Node node : canvas.getChildren()) {
            if (node instanceof Drawable && ((Drawable) node).isActive()) {
                nodes.add(node);
            }
        }
        canvas.getChildren().removeAll(nodes);
        DraggableComposition composition;
        try {
            composition = new DraggableComposition(this.presenter.getSlideHandler(), nodes);
        } catch (IllegalArgumentException e) {
            // 没有选中元素, 组合已提示
            return;
        }
        // Reached only when the composition was built; only then are the members' highlights
        // turned off.
        for (Node node : nodes) {
            ((Drawable) node).setHighlighted(false);
        }
        canvas.getChildren().add(composition);
        // Reported under the composition's id, so the slide handler learns of the new item.
        this.presenter.getSlideHandler().onItemChanged(composition.getId(), ActionType.SIZE);
    }

    // 隐藏选中组合里选中的元素, 或显示组合的全部元素 (整个隐藏的组合无法再被选中)
    private void setGroupVisible(boolean visible) {
        for (Node node : this.presenter.getTheCanvas().getChildren()) {
            if (node instanceof DraggableComposition) {
                DraggableComposition composition = (DraggableComposition) node;
                // && binds tighter than ||, so an active composition always gets the value, and an
                // inactive one gets it only when showing and the composition itself is hidden. For
                // example, pressing show with nothing selected reveals every hidden composition;
                // no change is reported to the slide handler.
                if (composition.isActive() || visible && !composition.isVisible()) {
                    composition.setChildrenVisible(visible);
                }
            }
        }
    }

    private void sendToBack() {
        for (Node node : this.presenter.getTheCanvas().getChildren()) {
            // Only active compositions move; plain shapes are left where they are, and each moved
            // composition is reported as SIZE.
            if (node instanceof DraggableComposition && ((DraggableComposition) node).isActive()) {
                ((DraggableComposition) node).sendToBack();
                this.presenter.getSlideHandler().onItemChanged(node.getId(), ActionType.SIZE);
            }
        }
    }

    // 选中元素回到上一张幻灯片中的状态
    private void reset() {
        // Acts on one shape only. With none selected, nothing happens; otherwise the slide handler
        // looks the item up by the shape's name, not by its node id.
        Drawable shape = this.presenter.getLastOneSelected();
        if (shape != null) {
            this.presenter.getSlideHandler().resetItem(shape.getName());
        }
    }
}
