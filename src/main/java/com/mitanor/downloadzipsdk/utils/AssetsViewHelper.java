/*
 * Builds Android views and drawables at run time from plain XML files in the app's assets, reading
 * them with an XmlPullParser. Each element becomes a class found by reflection, and a small fixed
 * set of attributes is applied to it. with(context) binds a helper to one Context, which supplies
 * the assets, the view constructors and the dp-to-pixel scale. getAssetsLayout turns the nesting
 * of the file into parent-child nesting with a stack of open views. getDrawable recurses through
 * shape, clip and layer-list elements. Attribute names lose their namespace prefix before lookup,
 * and a parse or reflection failure becomes an IllegalStateException naming the asset.
 */
package com.mitanor.downloadzipsdk.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.util.Xml;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 从 assets 里的普通 XML 生成界面和图形：Android 不能在运行时解析未编译的 XML，
 * 所以这里按元素名创建 View，只处理自带布局里用到的属性。
 */
public class AssetsViewHelper {

    private final Context context;

    private AssetsViewHelper(Context context) {
        this.context = context;
    }

    public static AssetsViewHelper with(Context context) {
        return new AssetsViewHelper(context);
    }

    public View getAssetsLayout(String name) {
        try (InputStream in = context.getAssets().open(name)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            Deque<View> open = new ArrayDeque<>();
            // Stays null until the first start tag; the outermost element becomes the return
            // value.
            View root = null;
            int event;
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                // Each END_TAG pops the view that its START_TAG pushed, so the top of the stack is
                // always the innermost open element, and it becomes the parent of the next one.
                if (event == XmlPullParser.END_TAG) {
                    open.pop();
                } else if (event == XmlPullParser.START_TAG) {
                    Map<String, String> attrs = attributes(parser);
                    // The style attribute is read before the view exists because a theme default
                    // style can only be passed to the constructor.
                    View view = createView(parser.getName(), attrs.get("style"));
                    // Only view-level attributes are applied here; layout_* keys are ignored by
                    // applyAttributes and read separately into LayoutParams for the parent.
                    applyAttributes(view, attrs);
                    // peek returns null only while no element is open, which is the case for the
                    // first element. The cast means any element that has children must be a
                    // ViewGroup, otherwise a ClassCastException ends the build.
                    ViewGroup parent = (ViewGroup) open.peek();
                    if (parent == null) {
                        root = view;
                    } else {
                        // The params are built from the parent's type, so only LinearLayout
                        // parents honour layout_weight.
                        parent.addView(view, layoutParams(parent, attrs));
                    }
                    // Every element is pushed, leaf or not, so the pop on its END_TAG stays
                    // balanced.
                    open.push(view);
                }
            }
            return root;
        } catch (Exception e) {
            // IO, XML, reflection and number-format failures are all wrapped alike, so callers see
            // one unchecked exception carrying the asset name and the original cause.
            throw new IllegalStateException("Cannot build layout " + name, e);
        }
    }

    /**
     * Returns the first view in the subtree whose tag equals the string. Tags come from the XML
     * tag attribute in applyAttributes, and views built here never get ids, so tags are how
     * callers find them.
     */
    public View getViewByTag(View view, String tag) {
        return view.findViewWithTag(tag);
    }

    public Bitmap getImageFromAssetsFile(String name) {
        try (InputStream in = context.getAssets().open(name)) {
            // BitmapFactory yields null for data it cannot decode.
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
            // An asset that cannot be opened also yields null, so callers must check the result
            // before drawing.
            return null;
        }
    }

    public Drawable getDrawable(String name) {
        try (InputStream in = context.getAssets().open(name)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            // nextTag skips the XML declaration and whitespace to land on the root element, which
            // is where readDrawable must start.
            parser.nextTag();
            return readDrawable(parser);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot build drawable " + name, e);
        }
    }

    /**
     * 读 shape、clip、layer-list 或 item 元素，解析器停在它的结束标签上。
     */
    private Drawable readDrawable(XmlPullParser parser) throws Exception {
        String element = parser.getName();
        // Depth of this element: the loop ends only on an END_TAG at this same depth. For example,
        // in <shape><solid/></shape> the solid END_TAG comes at depth 2 and is skipped, and the
        // shape END_TAG at depth 1 ends the loop.
        int depth = parser.getDepth();
        // Filled in on every call but returned only for a shape element; under any other element,
        // solid and corners children still change it and it is then dropped.
        GradientDrawable shape = new GradientDrawable();
        List<Drawable> children = new ArrayList<>();
        List<Integer> ids = new ArrayList<>();
        while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() > depth) {
            // Text, whitespace and the end tags of solid and corners, which are not read
            // recursively, are skipped here.
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            Map<String, String> attrs = attributes(parser);
            if ("solid".equals(parser.getName())) {
                // Color.parseColor accepts forms such as #RRGGBB or #AARRGGBB and throws on
                // anything it cannot read.
                shape.setColor(Color.parseColor(attrs.get("color")));
            } else if ("corners".equals(parser.getName())) {
                // The radius is a dp value turned into pixels by dimension.
                shape.setCornerRadius(dimension(attrs.get("radius")));
            } else {
                // Any other child, such as an item of a layer-list or the inner shape of a clip,
                // is read recursively. Its id attribute is resolved by reflection: the text after
                // the slash names an android.R.id field, so @android:id/progress gives
                // android.R.id.progress. A child without an id records NO_ID, which keeps ids
                // aligned index by index with children.
                String id = attrs.get("id");
                ids.add(id == null ? View.NO_ID : android.R.id.class.getField(id.substring(id.indexOf('/') + 1)).getInt(null));
                children.add(readDrawable(parser));
            }
        }
        switch (element) {
            case "shape":
                return shape;
            case "clip":
                // A clip wraps its first child and reveals it from the start edge horizontally
                // according to its level, from 0 (nothing shown) to 10000 (all shown).
                return new ClipDrawable(children.get(0), Gravity.START, ClipDrawable.HORIZONTAL);
            case "layer-list":
                // Layers stack in document order, and setId gives layer i the id read for child i.
                // That lets a ProgressBar look up the android.R.id.progress layer.
                LayerDrawable layers = new LayerDrawable(children.toArray(new Drawable[0]));
                for (int i = 0; i < ids.size(); i++) {
                    layers.setId(i, ids.get(i));
                }
                return layers;
            default:
                // An item, or any other wrapper element, returns its single inner drawable.
                return children.get(0);
        }
    }

    private View createView(String name, String style) throws Exception {
        Class<?> viewClass;
        // A dotted name is taken as a fully qualified class. A bare name is tried in
        // android.widget first and then in android.view, so TextView resolves to
        // android.widget.TextView and View to android.view.View.
        if (name.contains(".")) {
            viewClass = Class.forName(name);
        } else {
            try {
                viewClass = Class.forName("android.widget." + name);
            } catch (ClassNotFoundException e) {
                viewClass = Class.forName("android.view." + name);
            }
        }
        // Only theme attribute references count as a style: the name after the slash is read as an
        // android.R.attr field and passed as defStyleAttr, with a null AttributeSet, to the
        // three-argument constructor.
        if (style != null && style.startsWith("?android:attr/")) {
            int defStyleAttr = android.R.attr.class.getField(style.substring(style.indexOf('/') + 1)).getInt(null);
            return (View) viewClass.getConstructor(Context.class, AttributeSet.class, int.class)
                    .newInstance(context, null, defStyleAttr);
        }
        // Every other view needs a public constructor taking only a Context; a style value without
        // the prefix is ignored.
        return (View) viewClass.getConstructor(Context.class).newInstance(context);
    }

    /**
     * The casts below assume orientation appears only on a LinearLayout and the text attributes
     * only on TextView subclasses; otherwise a ClassCastException aborts the build.
     */
    private void applyAttributes(View view, Map<String, String> attrs) {
        for (Map.Entry<String, String> attr : attrs.entrySet()) {
            String value = attr.getValue();
            switch (attr.getKey()) {
                case "tag":
                    view.setTag(value);
                    break;
                case "background":
                    // background takes a colour string only, not a drawable reference.
                    view.setBackgroundColor(Color.parseColor(value));
                    break;
                // Any value other than vertical gives HORIZONTAL.
                case "orientation":
                    ((LinearLayout) view).setOrientation("vertical".equals(value) ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
                    break;
                case "gravity":
                    // TextView includes Button; any other view given gravity must be a
                    // LinearLayout.
                    if (view instanceof TextView) {
                        ((TextView) view).setGravity(gravity(value));
                    } else {
                        ((LinearLayout) view).setGravity(gravity(value));
                    }
                    break;
                case "text":
                    ((TextView) view).setText(value);
                    break;
                case "textColor":
                    ((TextView) view).setTextColor(Color.parseColor(value));
                    break;
                // An sp suffix is stripped and the number is applied in scaled pixels, so 16sp and
                // a bare 16 both give 16 SP.
                case "textSize":
                    ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(value.replace("sp", "")));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * layout_width and layout_height must both be present: a missing one reaches dimension as null
     * and throws there.
     */
    private ViewGroup.LayoutParams layoutParams(ViewGroup parent, Map<String, String> attrs) {
        int width = size(attrs.get("layout_width"));
        int height = size(attrs.get("layout_height"));
        ViewGroup.MarginLayoutParams params;
        if (parent instanceof LinearLayout) {
            String weight = attrs.get("layout_weight");
            // The weight defaults to 0 when absent, so the child takes only its own size.
            params = new LinearLayout.LayoutParams(width, height, weight == null ? 0 : Float.parseFloat(weight));
        } else {
            // Other parents get plain margin params, with nothing specific to the parent type.
            params = new ViewGroup.MarginLayoutParams(width, height);
        }
        // layout_margin sets all four sides first, and layout_marginTop then overrides only the
        // top, so these two checks must stay in this order.
        if (attrs.containsKey("layout_margin")) {
            int margin = dimension(attrs.get("layout_margin"));
            params.setMargins(margin, margin, margin, margin);
        }
        if (attrs.containsKey("layout_marginTop")) {
            params.topMargin = dimension(attrs.get("layout_marginTop"));
        }
        return params;
    }

    /**
     * match_parent and wrap_content map to the platform constants -1 and -2; any other value is
     * read as a dp number.
     */
    private int size(String value) {
        if ("match_parent".equals(value)) {
            return ViewGroup.LayoutParams.MATCH_PARENT;
        }
        if ("wrap_content".equals(value)) {
            return ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        return dimension(value);
    }

    private int dimension(String value) {
        // Accepts 8dp or a plain 8; for example, 8dp at density 2.0 gives (int)(16 + 0.5) = 16
        // pixels.
        return DensityUtil.dip2px(context, Float.parseFloat(value.replace("dp", "")));
    }

    /**
     * Combines the pipe-separated parts with bitwise OR, so center_horizontal|center_vertical sets
     * the same bits as center. Parts not listed add nothing, and a value made only of them gives
     * 0.
     */
    private static int gravity(String value) {
        int gravity = 0;
        for (String part : value.split("\\|")) {
            switch (part) {
                case "center":
                    gravity |= Gravity.CENTER;
                    break;
                case "center_horizontal":
                    gravity |= Gravity.CENTER_HORIZONTAL;
                    break;
                case "center_vertical":
                    gravity |= Gravity.CENTER_VERTICAL;
                    break;
                default:
                    break;
            }
        }
        return gravity;
    }

    private static Map<String, String> attributes(XmlPullParser parser) {
        Map<String, String> attrs = new HashMap<>();
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            String name = parser.getAttributeName(i);
            // The key keeps only the text after the first colon: android:layout_width and
            // layout_width give the same key, and a name without a colon is kept whole because
            // indexOf returns -1. A later attribute with the same stripped name replaces an
            // earlier one.
            attrs.put(name.substring(name.indexOf(':') + 1), parser.getAttributeValue(i));
        }
        return attrs;
    }
}
