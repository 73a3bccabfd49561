/**
 * A behaviour that acts on one widget of the resource bank.
 */
abstract class WidgetBehavior extends Behavior {
    Widget widget;
}
