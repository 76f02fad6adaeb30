Ext.define('App.view.Main', {
    extend: 'App.view.Base',
    requires: [
        'App.util.Format'
    ],
    title: 'Main'
});
