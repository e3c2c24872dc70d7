package app.paint.draggable;

import com.jalderel.animation.AnimationApplication;
import com.jalderel.animation.paint.dto.DraggableImageDto;
import com.jalderel.animation.paint.dto.DraggableObjectDto;
import com.jalderel.animation.paint.dto.XYDto;
import com.gluonhq.charm.glisten.application.MobileApplication;
import com.gluonhq.charm.glisten.control.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import api.AnimationApi;
import app.canvas.CanvasController;
import model.MoveMode;
import response.ResponseStatus;
import anchor.Anchor;
import anchor.AnchorCircle;
import javafx.animation.Animation;
import javafx.animation.KeyValue;
import javafx.beans.binding.Bindings;
import javafx.beans.property.DoubleProperty;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.paint.Color;
import javafx.util.Duration;
import javafx.util.Pair;

/**
 * A picture filling the box between its start and end points; the file, named by url, is read from
 * the root folder and fetched from the server when it is not there.
 */
public final class ImageNode extends DraggableShape {
    private final ImageView imageView;
    private final DoubleProperty startX;
    private final DoubleProperty startY;
    private final DoubleProperty endX;
    private final DoubleProperty endY;
    private final String url;

    /**
     * The four properties are kept as passed, not copied: moving, rotating or animating this shape
     * writes straight into the caller's properties.
     */
    public ImageNode(CanvasController handler, DoubleProperty startX, DoubleProperty startY, DoubleProperty endX, DoubleProperty endY, String url) {
        super();
        this.handler = handler;
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
        this.url = url;

        this.imageView = new ImageView();
        // The ratio is not kept, so the picture stretches to fill the box exactly, whatever its
        // own proportions.
        this.imageView.setPreserveRatio(false);
        // Start and end may be any two opposite corners. For example, start (100, 40) and end (20,
        // 90) give x 20, y 40, width 80 and height 50.
        this.imageView.xProperty().bind(Bindings.min(this.startX, this.endX));
        this.imageView.yProperty().bind(Bindings.min(this.startY, this.endY));
        this.imageView.fitWidthProperty().bind(Bindings.createDoubleBinding(
                () -> Math.abs(this.endX.get() - this.startX.get()), this.startX, this.endX));
        this.imageView.fitHeightProperty().bind(Bindings.createDoubleBinding(
                () -> Math.abs(this.endY.get() - this.startY.get()), this.startY, this.endY));
        // The center follows both corners. The center handle does not follow it, so onMoved puts
        // the handle back on the center.
        this.centerX.bind(this.startX.add(this.endX).divide(2));
        this.centerY.bind(this.startY.add(this.endY).divide(2));

        this.centerHandle = new AnchorCircle(this, Color.LIGHTGREEN, this.centerX.get(), this.centerY.get());
        this.centerHandle.visibleProperty().bind(this.selected);

        this.getChildren().addAll(this.imageView, this.centerHandle);
        this.onReady();
        this.linkedNode = this;
        this.setId(UUID.randomUUID().toString());
        // This runs last, once imageView exists. When a download is needed, the picture appears
        // only when the callback runs, and the view stays empty until then.
        this.loadImage();
    }

    // 本地没有图片文件时从服务器下载
    private void loadImage() {
        // The url is resolved against the root folder. Only its last name part is asked for from
        // the server, but the data is written to the full path.
        File localFile = new File(AnimationApplication.getRootDir(), this.url);
        if (localFile.exists()) {
            this.imageView.setImage(new Image(localFile.toURI().toString()));
            return;
        }
        // On a null response, FAIL or NOTLOGIN, the view is left without a picture. NOTLOGIN also
        // switches to the login view. Any other status goes on to write the data.
        AnimationApi.getInstance().download(localFile.getName(), response -> {
            if (response == null) {
                Toast toast = new Toast(bundle.getString("response.fail.null"));
                toast.show();
                return;
            } else if (response.getStatus() == ResponseStatus.FAIL) {
                Toast toast = new Toast(response.getMessage());
                toast.show();
                return;
            } else if (response.getStatus() == ResponseStatus.NOTLOGIN) {
                MobileApplication.getInstance().switchView(AnimationApplication.LOGIN_VIEW);
                Toast toast = new Toast(bundle.getString("response.fail.notlogin"));
                toast.show();
                return;
            }

            // If the write fails, no picture is set. The message is shown as a toast.
            try (FileOutputStream fos = new FileOutputStream(localFile)) {
                fos.write(response.getData());
            } catch (Exception e) {
                e.printStackTrace();
                Toast toast = new Toast(e.getMessage());
                toast.show();
                return;
            }
            this.imageView.setImage(new Image(localFile.toURI().toString()));
        });
    }

    @Override
    public final Node getNode() {
        return this.imageView;
    }

    @Override
    public final DraggableObjectDto toDto() {
        DraggableImageDto dto = new DraggableImageDto(this.startX.get(), this.startY.get(), this.endX.get(), this.endY.get(), this.url);
        this.saveTo(dto);
        return dto;
    }

    public static ImageNode create(CanvasController handler, DraggableImageDto frame) {
        ImageNode node = new ImageNode(handler, frame.getStartXProperty(), frame.getStartYProperty(),
                frame.getEndXProperty(), frame.getEndYProperty(), frame.getUrl());
        node.loadFrom(frame);
        return node;
    }

    @Override
    public final List<Animation> createAnimations(DraggableObjectDto nextFrame, Duration duration) {
        // Another dto kind yields no animations at all.
        if (!(nextFrame instanceof DraggableImageDto)) {
            return new ArrayList<>();
        }
        DraggableImageDto idto = (DraggableImageDto) nextFrame;
        List<KeyValue> keyValuePosList = new ArrayList<>();
        // All four corners are animated together once any one of them differs. When none differ,
        // only the common animations from animateTo remain.
        if (this.startX.get() != idto.getStartX() || this.startY.get() != idto.getStartY()
                || this.endX.get() != idto.getEndX() || this.endY.get() != idto.getEndY()) {
            keyValuePosList.add(new KeyValue(this.startX, idto.getStartX()));
            keyValuePosList.add(new KeyValue(this.startY, idto.getStartY()));
            keyValuePosList.add(new KeyValue(this.endX, idto.getEndX()));
            keyValuePosList.add(new KeyValue(this.endY, idto.getEndY()));
        }
        return this.animateTo(nextFrame, duration, List.of(), keyValuePosList);
    }

    @Override
    protected final void applyState(DraggableObjectDto frame) {
        super.applyState(frame);
        if (!(frame instanceof DraggableImageDto)) {
            return;
        }
        DraggableImageDto idto = (DraggableImageDto) frame;
        // 重置平移和变换, 再设置两个对角
        this.clearMoves();
        this.startX.set(idto.getStartX());
        this.startY.set(idto.getStartY());
        this.endX.set(idto.getEndX());
        this.endY.set(idto.getEndY());
        this.onMoved();
    }

    // 锚点回到中心
    @Override
    protected final void onMoved() {
        this.centerHandle.setCenterX(this.centerX.get());
        this.centerHandle.setCenterY(this.centerY.get());
    }

    // 旋转后重读几何: 取旋转后四个角的外接矩形
    @Override
    protected final void onRotated(int degree, Group parent) {
        // The box holds start x, start y, end x and end y, in the order the dto takes them. The
        // picture itself stays upright and is stretched into that box.
        double[] box = this.rotatedBox(parent, this.startX.get(), this.startY.get(), this.endX.get(), this.endY.get());
        this.applyState(new DraggableImageDto(box[0], box[1], box[2], box[3], this.url));
        if (parent == null) {
            super.onRotated(degree, null);
        }
    }

    // 拉伸模式移动终点, 其它情况平移
    @Override
    public final void moveBy(int dx, int dy, int mx, int my, boolean ctrlDown) {
        // In SHEER mode without Ctrl, only the end corner moves, so the box resizes around a fixed
        // start. If the end passes the start, min and abs flip the box instead of giving it a
        // negative size.
        if (!this.mode.equals(MoveMode.SHEER) || ctrlDown) {
            this.startX.set(this.startX.get() + dx);
            this.startY.set(this.startY.get() + dy);
        }
        this.endX.set(this.endX.get() + dx);
        this.endY.set(this.endY.get() + dy);
    }

    // 检测移动 dx, dy 后是否越过左上边界
    @Override
    public final boolean canMoveBy(int dx, int dy, int mx, int my, boolean ctrlDown) {
        // Only the left and top edges are checked. In SHEER mode that means the end corner alone,
        // otherwise the box's top-left (the min corner).
        if (this.mode.equals(MoveMode.SHEER) && !ctrlDown) {
            return this.endX.get() + dx >= 0 && this.endY.get() + dy >= 0;
        }
        return this.imageView.getX() + dx >= 0 && this.imageView.getY() + dy >= 0;
    }

    @Override
    final Pair<XYDto, Anchor> findAlignment(double x, double y) {
        return this.alignToCenter(x, y);
    }
}
