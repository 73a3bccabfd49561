/**
 * A behaviour that acts on one widget of the resource bank.
 */
abstract class Component2 extends Behavior {
    Widget target;
    Widget content;
    Widget sprite;
    Widget loadedData;
}
