/*
 * Tests the shape DTOs without any UI: moving a shape so that its centre sits on a pivot, how a
 * centre is found, one shape recovering another's state, the binding lookup by id, and a whole
 * file going through Jackson and back. The helpers pivot, styled and dots build the inputs, and
 * assertXY compares points within 1e-9.
 */
package com.jalderel.animation.paint.dto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The rules of the saved shapes: moving onto a pivot, their centre, recovering a state, bindings, the file format. */
class DtoRulesTest {

    private static <T extends DraggableObjectDto> T pivot(T dto, double x, double y) {
        dto.setPivotX(x);
        dto.setPivotY(y);
        // The pivot is set first, since reCalculateByPivot moves the shape onto it; the same DTO
        // is returned so calls can be chained.
        dto.reCalculateByPivot();
        return dto;
    }

    private static void assertXY(double x, double y, XYDto xy) {
        assertEquals(x, xy.getX(), 1e-9);
        assertEquals(y, xy.getY(), 1e-9);
    }

    @Test
    void reCalculateByPivotCentresEachShapeOnItsPivotKeepingItsSize() {
        // A 40 x 20 rectangle centred on (100, 100) runs from (80, 90) to (120, 110).
        DraggableRectangleDto rect = pivot(new DraggableRectangleDto(10, 20, 50, 40), 100, 100);
        assertEquals(List.of(80.0, 90.0, 120.0, 110.0), List.of(rect.getStartX(), rect.getStartY(), rect.getEndX(), rect.getEndY()));
        // The line keeps its direction: half extents of 20 and 10 around (0, 0) put the start at
        // (20, 10) and the end at (-20, -10).
        DraggableLineDto line = pivot(new DraggableLineDto(50, 40, 10, 20), 0, 0);
        assertEquals(List.of(20.0, 10.0, -20.0, -10.0), List.of(line.getStartX(), line.getStartY(), line.getEndX(), line.getEndY()));
        // The ellipse's centre moves to the pivot and its radii stay as they were.
        DraggableEllipseDto ellipse = pivot(new DraggableEllipseDto(5, 5, 30, 10), 70, 80);
        assertEquals(List.of(70.0, 80.0, 30.0, 10.0), List.of(ellipse.getCenterX(), ellipse.getCenterY(), ellipse.getRadiusX(), ellipse.getRadiusY()));
        assertXY(7, 8, pivot(new DraggableTextDto(1, 2, "t"), 7, 8).findCenterXYDto());
        assertXY(60, 70, pivot(new DraggableImageDto(0, 0, 40, 20, "a.png"), 60, 70).findCenterXYDto());
        // a stroke moves as a whole so that the centre of its box lands on the pivot
        DraggableFreeDrawDto free = pivot(new DraggableFreeDrawDto(dots(0, 0, 40, 10, 10, 20)), 100, 100);
        assertXY(100, 100, free.findCenterXYDto());
        assertXY(80, 90, free.getDots().get(0));
        assertXY(90, 110, free.getDots().get(2));
    }

    @Test
    void findCenterXYDtoIsTheMiddleOfTheShapeOrOfItsPartsCentres() {
        // Corners given in reverse order still give the middle (30, 30).
        assertXY(30, 30, new DraggableRectangleDto(50, 40, 10, 20).findCenterXYDto());
        assertXY(5, 6, new DraggableEllipseDto(5, 6, 3, 3).findCenterXYDto());
        // The dots span x 10 to 30 and y 0 to 20, so the centre is (20, 10).
        assertXY(20, 10, new DraggableFreeDrawDto(dots(10, 0, 30, 20, 20, 5)).findCenterXYDto());
        DraggableCompositionDto group = new DraggableCompositionDto(List.of(
                new DraggableRectangleDto(0, 0, 20, 20), new DraggableEllipseDto(50, 30, 5, 5), new DraggableTextDto(30, 90, "t")));
        // The middle of the box around the parts' centres, (10, 10), (50, 30) and (30, 90): x 10
        // to 50 and y 10 to 90 give (30, 50), not their mean.
        assertXY(30, 50, group.findCenterXYDto());
    }

    @Test
    void recoveryTakesTheOtherStateButKeepsTheId() {
        DraggableEllipseDto later = styled(new DraggableEllipseDto(100, 100, 10, 10), "later");
        DraggableEllipseDto earlier = styled(new DraggableEllipseDto(20, 30, 5, 6), "earlier");
        earlier.setPaint("0xff0000ff");
        earlier.setRotate(45);
        // The ellipse takes the other's position, radii, rotation and paint, while its id stays
        // "later".
        later.recovery(earlier);
        assertEquals("later", later.getId());
        assertEquals(List.of(20.0, 30.0, 5.0, 6.0, 45.0), List.of(later.getCenterX(), later.getCenterY(),
                later.getRadiusX(), later.getRadiusY(), later.getRotate()));
        assertEquals("0xff0000ff", later.getPaint());
        // a reset clears the recovered paths, not the other state's
        earlier.setPaths(new ArrayList<>(List.of(new XYDto(1, 2))));
        later.recovery(earlier);
        // Clearing the recovered paths must leave the other state's list of one point as it was.
        later.getPaths().clear();
        assertEquals(1, earlier.getPaths().size());
        DraggableRectangleDto rect = styled(new DraggableRectangleDto(0, 0, 1, 1), "r");
        rect.recovery(new DraggableRectangleDto(5, 6, 7, 8));
        // Recovering from a DTO that was never styled still takes its corners.
        assertEquals(List.of(5.0, 6.0, 7.0, 8.0), List.of(rect.getStartX(), rect.getStartY(), rect.getEndX(), rect.getEndY()));
        // a group recovers each part of the same id
        DraggableCompositionDto group = new DraggableCompositionDto(List.of(styled(new DraggableRectangleDto(0, 0, 1, 1), "p")));
        group.recovery(new DraggableCompositionDto(List.of(styled(new DraggableRectangleDto(2, 2, 4, 4), "p"))));
        // The part with id "p" takes the corners (2, 2) and (4, 4), whose middle is (3, 3).
        assertXY(3, 3, group.getChildren().get(0).findCenterXYDto());
    }

    @Test
    void isContainedIdFindsASourceOrATarget() {
        Set<AnchorBindDto> binds = Set.of(new AnchorBindDto("line", "END", "rect", "CENTER"));
        // An id matches as the source or as the target; another id or an empty set gives false.
        assertTrue(AnchorBindDto.isContainedId(binds, "line"));
        assertTrue(AnchorBindDto.isContainedId(binds, "rect"));
        assertFalse(AnchorBindDto.isContainedId(binds, "other"));
        assertFalse(AnchorBindDto.isContainedId(Set.of(), "line"));
    }

    @Test
    void aSlideOfEveryShapeTypeAndItsBindingsSurviveTheFileFormat() throws Exception {
        // One shape of each type, then a composition holding a rectangle and a text.
        List<DraggableObjectDto> shapes = new ArrayList<>(List.of(new DraggableRectangleDto(1, 2, 3, 4),
                new DraggableEllipseDto(5, 6, 7, 8), new DraggableLineDto(9, 10, 11, 12),
                new DraggableFreeDrawDto(dots(1, 1, 2, 2)), new DraggableTextDto(13, 14, "hi"),
                new DraggableImageDto(15, 16, 17, 18, "pic.png")));
        shapes.add(new DraggableCompositionDto(List.of(new DraggableRectangleDto(0, 0, 2, 2), new DraggableTextDto(1, 1, "in"))));
        for (int i = 0; i < shapes.size(); i++) {
            // Each shape gets the id "id<i>", the shared style and one path point (i, i + 1).
            styled(shapes.get(i), "id" + i).setPaths(dots(i, i + 1));
        }
        SlideDto slide = new SlideDto();
        slide.setChildren(shapes);
        slide.setVoiceFileName("v.wav");
        MicroPaintDto file = new MicroPaintDto(List.of(slide));
        // The line "id2" by its END bound to the rectangle "id0" by its CENTER.
        file.setBindings(Set.of(new AnchorBindDto("id2", "END", "id0", "CENTER")));
        ObjectMapper mapper = new ObjectMapper();
        String json = mapper.writeValueAsString(file);
        // No key or value containing "Property" may appear in the written JSON.
        assertFalse(json.contains("Property"));
        MicroPaintDto read = mapper.readValue(json.getBytes(), MicroPaintDto.class);

        assertEquals(file.getBindings(), read.getBindings());
        SlideDto back = read.getSlides().get(0);
        assertEquals("v.wav", back.getVoiceFileName());
        assertEquals(shapes.size(), back.getChildren().size());
        for (int i = 0; i < shapes.size(); i++) {
            DraggableObjectDto was = shapes.get(i);
            DraggableObjectDto is = back.getChildren().get(i);
            // The list is typed as DraggableObjectDto, so getting each subclass back means the
            // JSON records every shape's type.
            assertEquals(was.getClass(), is.getClass());
            assertEquals(List.of("id" + i, "0xff0000ff", 3.0, 1), List.of(is.getId(), is.getPaint(), is.getWidth(), is.getStroke()));
            assertXY(i, i + 1, is.getPaths().get(0));
            // Each shape read back must have the same centre as the one written.
            assertXY(was.findCenterXYDto().getX(), was.findCenterXYDto().getY(), is.findCenterXYDto());
        }
        assertEquals("hi", ((DraggableTextDto) back.getChildren().get(4)).getTxt());
        assertEquals("pic.png", ((DraggableImageDto) back.getChildren().get(5)).getUrl());
        // Fields of single types survive too, down to the composition's nested text.
        assertEquals(12.0, ((DraggableLineDto) back.getChildren().get(2)).getEndY());
        assertEquals(8.0, ((DraggableEllipseDto) back.getChildren().get(1)).getRadiusY());
        assertEquals(DraggableTextDto.class, ((DraggableCompositionDto) back.getChildren().get(6)).getChildren().get(1).getClass());
    }

    private static <T extends DraggableObjectDto> T styled(T dto, String id) {
        // Sets the id and the style that the round-trip test expects back: the paint, width 3 and
        // stroke 1.
        dto.setId(id);
        dto.setPaint("0xff0000ff");
        dto.setWidth(3);
        dto.setStroke(1);
        return dto;
    }

    private static List<XYDto> dots(double... xy) {
        List<XYDto> dots = new ArrayList<>();
        // Takes x, y pairs; an odd count throws ArrayIndexOutOfBoundsException at the last x.
        for (int i = 0; i < xy.length; i += 2) {
            dots.add(new XYDto(xy[i], xy[i + 1]));
        }
        return dots;
    }
}
