Ext.define('App.util.Format', {
    extend: 'Ext.Base',
    singleton: true
});
