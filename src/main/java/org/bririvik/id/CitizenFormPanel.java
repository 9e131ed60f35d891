/*
 * Builds a read-only display for one citizen: the chip photo and camera face labels across the
 * top, and fourteen caption-and-field rows beneath them. Every component is created once with the
 * panel and never replaced, so the getters always hand out the same instances. Callers show data
 * by setting the text or icon of those instances; the panel itself fills in nothing.
 */
package org.bririvik.id;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The citizen form that SICIDeviceController fills: the chip photo, the camera face and a
 * captioned field for each citizen datum.
 */
public class CitizenFormPanel extends JPanel {
    /**
     * The 40 columns give this field a wide preferred width, and GridLayout sizes every cell to
     * the largest preferred width among its components, so this one field sets the width of both
     * columns.
     */
    private final JTextField documentNumberField = new JTextField(40);
    private final JTextField fullNameField = new JTextField();
    private final JTextField dayOfBirthField = new JTextField();
    private final JTextField sexField = new JTextField();
    private final JTextField ethnicField = new JTextField();
    private final JTextField religionField = new JTextField();
    private final JTextField placeOfOriginField = new JTextField();
    private final JTextField placeOfResidentField = new JTextField();
    private final JTextField identifyCharacteristicsField = new JTextField();
    private final JTextField cardIssueDateField = new JTextField();
    private final JTextField expiredDateField = new JTextField();
    private final JTextField fatherNameField = new JTextField();
    private final JTextField motherNameField = new JTextField();
    private final JTextField oldIdCardNumberField = new JTextField();
    private final JLabel photoLabel = new JLabel();
    private final JLabel faceLabel = new JLabel();

    public CitizenFormPanel() {
        super(new BorderLayout());
        // Fixed preferred sizes keep the image row 120 pixels high whether or not a picture has
        // been set yet; an empty JLabel would otherwise ask for almost no space.
        photoLabel.setPreferredSize(new Dimension(90, 120));
        faceLabel.setPreferredSize(new Dimension(211, 120));
        JPanel images = new JPanel(new FlowLayout(FlowLayout.LEFT));
        images.add(photoLabel);
        images.add(faceLabel);
        add(images, BorderLayout.NORTH);

        // Zero rows with two columns lets GridLayout add rows as needed. The fourteen addField
        // calls below give fourteen rows, in call order, with the caption on the left and the
        // field on the right.
        JPanel fields = new JPanel(new GridLayout(0, 2));
        addField(fields, "Số CCCD", documentNumberField);
        addField(fields, "Họ và tên", fullNameField);
        addField(fields, "Ngày sinh", dayOfBirthField);
        addField(fields, "Giới tính", sexField);
        addField(fields, "Dân tộc", ethnicField);
        addField(fields, "Tôn giáo", religionField);
        addField(fields, "Quê quán", placeOfOriginField);
        addField(fields, "Thường trú", placeOfResidentField);
        addField(fields, "Đặc điểm nhận dạng", identifyCharacteristicsField);
        addField(fields, "Ngày cấp", cardIssueDateField);
        addField(fields, "Có giá trị đến", expiredDateField);
        addField(fields, "Tên bố", fatherNameField);
        addField(fields, "Tên mẹ", motherNameField);
        addField(fields, "Số CMND", oldIdCardNumberField);
        add(fields, BorderLayout.CENTER);
    }

    /**
     * The caption is added before the field so the two fall into the left and right cells of one
     * row. The field is made non-editable, so the user cannot change what is shown.
     */
    private static void addField(JPanel fields, String caption, JTextField field) {
        field.setEditable(false);
        fields.add(new JLabel(caption));
        fields.add(field);
    }

    /**
     * Returns the live field, not its text; as with any Swing component, its text should be set on
     * the event dispatch thread.
     */
    public JTextField getDocumentNumberField() {
        return documentNumberField;
    }

    public JTextField getFullNameField() {
        return fullNameField;
    }

    public JTextField getDayOfBirthField() {
        return dayOfBirthField;
    }

    public JTextField getSexField() {
        return sexField;
    }

    public JTextField getEthnicField() {
        return ethnicField;
    }

    public JTextField getReligionField() {
        return religionField;
    }

    public JTextField getPlaceOfOriginField() {
        return placeOfOriginField;
    }

    public JTextField getPlaceOfResidentField() {
        return placeOfResidentField;
    }

    public JTextField getIdentifyCharacteristicsField() {
        return identifyCharacteristicsField;
    }

    public JTextField getCardIssueDateField() {
        return cardIssueDateField;
    }

    public JTextField getExpiredDateField() {
        return expiredDateField;
    }

    public JTextField getFatherNameField() {
        return fatherNameField;
    }

    public JTextField getMotherNameField() {
        return motherNameField;
    }

    public JTextField getOldIdCardNumberField() {
        return oldIdCardNumberField;
    }

    public JLabel getPhotoLabel() {
        return photoLabel;
    }

    public JLabel getFaceLabel() {
        return faceLabel;
    }
}
